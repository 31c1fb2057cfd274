/*
 * Declares the Retrofit calls for checking a user's credentials and fetching that user's display
 * preferences. Each call sends login, mps and requestDate as query parameters and returns an
 * RxJava Single that emits one object parsed from JSON, or an error. getService builds a new
 * Retrofit client on every call, with Gson conversion and RxJava2 adaptation.
 */
package com.pellalia.rtone.fr.pvmeter.api

import com.pellalia.rtone.fr.pvmeter.model.User
import com.pellalia.rtone.fr.pvmeter.model.UserPreferences

import io.reactivex.Single

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query

interface AuthenticateService {

	/**
	 * Check user's credentials
	 */
	@Headers("Accept: application/json")
	@GET("users")
	fun authenticate(
			@Query("login") login: String,
			@Query("mps") mps: String,
			@Query("requestDate") requestDate: String
	): Single<User>

	/**
	 * Android preferences for user
	 */
	@Headers("Accept: application/json")
	@GET("users/preferences")
	fun preferences(
			@Query("login") login: String,
			@Query("mps") mps: String,
			@Query("requestDate") requestDate: String
	): Single<UserPreferences>

	companion object {

		// Relative paths such as users resolve against the base URL, which Retrofit requires to
		// end in a slash.
		fun getService(): AuthenticateService {
			val retrofit = Retrofit.Builder()
					.baseUrl(ApiSettings.baseUrl)
					.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
					.addConverterFactory(GsonConverterFactory.create())
					.build()
			return retrofit.create(AuthenticateService::class.java)
		}
	}
}
