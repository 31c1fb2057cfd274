/*
 * Declares the Retrofit endpoints that read a solar installation's data: the device list, one
 * device's details, its energy use, its seven-day ratio as a bare number, and its production and
 * radiation measures over a date range at a given step. Every call carries the same login, mps and
 * requestDate query parameters, and deviceId fills the path segment. getService builds a client
 * whose Gson parses dates with a custom pattern and adapts each call to an RxJava Single.
 */
package com.pellalia.rtone.fr.pvmeter.api

import com.google.gson.GsonBuilder
import com.pellalia.rtone.fr.pvmeter.model.Device
import com.pellalia.rtone.fr.pvmeter.model.DeviceList
import com.pellalia.rtone.fr.pvmeter.model.EnergyUse
import com.pellalia.rtone.fr.pvmeter.model.MeasureList

import io.reactivex.Single

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path
import retrofit2.http.Query

interface InstallationService {

	/**
	 * Get a list of devices
	 */
	@Headers("Accept: application/json")
	@GET("devices")
	fun devices(
			@Query("login") login: String,
			@Query("mps") mps: String,
			@Query("requestDate") requestDate: String
	): Single<DeviceList>

	/**
	 * Get details for a device
	 */
	@Headers("Accept: application/json")
	@GET("devices/{deviceId}")
	fun device(
			@Path("deviceId") deviceId: Int,
			@Query("login") login: String,
			@Query("mps") mps: String,
			@Query("requestDate") requestDate: String
	): Single<Device>

	/**
	 * Get Energy Use for a device
	 */
	@Headers("Accept: application/json")
	@GET("devices/{deviceId}/energyuse")
	fun energyUse(
			@Path("deviceId") deviceId: Int,
			@Query("login") login: String,
			@Query("mps") mps: String,
			@Query("requestDate") requestDate: String
	): Single<EnergyUse>

	/**
	 * Get last seven day efficiency for a device
	 */
	@Headers("Accept: application/json")
	@GET("devices/{deviceId}/ratio/last7days")
	fun lastSevenDayRatio(
			@Path("deviceId") deviceId: Int,
			@Query("login") login: String,
			@Query("mps") mps: String,
			@Query("requestDate") requestDate: String
	): Single<Double>

	/**
	 * Get production for a device
	 */
	@Headers("Accept: application/json")
	@GET("devices/{deviceId}/production")
	fun production(
			@Path("deviceId") deviceId: Int,
			@Query("login") login: String,
			@Query("mps") mps: String,
			@Query("requestDate") requestDate: String,
			@Query("step") step: String,
			@Query("startDate") startDate: String,
			@Query("endDate") endDate: String
	): Single<MeasureList>

	/**
	 * Get radiation for a device
	 */
	@Headers("Accept: application/json")
	@GET("devices/{deviceId}/radiation")
	fun radiation(
			@Path("deviceId") deviceId: Int,
			@Query("login") login: String,
			@Query("mps") mps: String,
			@Query("requestDate") requestDate: String,
			@Query("step") step: String,
			@Query("startDate") startDate: String,
			@Query("endDate") endDate: String
	): Single<MeasureList>

	companion object {

		fun getService(): InstallationService {
			// Date fields in responses are parsed with this pattern; it carries no zone offset, so
			// the device's default time zone applies.
			val gson = GsonBuilder()
					.setDateFormat("yyy-MM-dd'T'HH:mm:ss")
					.create()
			// The custom Gson must be passed here, because the plain factory used by
			// AuthenticateService would ignore the date pattern.
			val retrofit = Retrofit.Builder()
					.baseUrl(ApiSettings.baseUrl)
					.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
					.addConverterFactory(GsonConverterFactory.create(gson))
					.build()
			return retrofit.create(InstallationService::class.java)
		}
	}
}
