/*
 * Loads one solar installation's data from a remote service for the screens that observe it. Each
 * request builds its own credentials from the user's email, password and the current time. It runs
 * on an IO thread, and its result or error is posted on the main thread into one of several
 * LiveData holders, each wrapped in a Resource. refreshDevices starts a chain: device list, then
 * the first device, then both its seven-day ratio and the current month's daily production. The
 * load* entry points fetch only while their holder has never been set, and refresh* entry points
 * always fetch.
 */
package com.pellalia.rtone.fr.pvmeter.installation

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.pellalia.rtone.fr.pvmeter.api.InstallationService
import com.pellalia.rtone.fr.pvmeter.model.ApiError
import com.pellalia.rtone.fr.pvmeter.model.Device
import com.pellalia.rtone.fr.pvmeter.model.EnergyUse
import com.pellalia.rtone.fr.pvmeter.model.MeasureList
import com.pellalia.rtone.fr.pvmeter.model.Period
import com.pellalia.rtone.fr.pvmeter.model.UserLoginParameters
import com.pellalia.rtone.fr.pvmeter.repository.Resource
import com.pellalia.rtone.fr.pvmeter.utils.RequestFormatUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.net.UnknownHostException
import java.util.Calendar
import java.util.Date

import retrofit2.HttpException

/**
 * Each public LiveData is a read-only view of a private MutableLiveData, so observers can watch
 * results but only this class posts them. Every subscription is stored in disposables so that
 * onCleared can cancel work still in flight.
 */
class InstallationViewModel : ViewModel() {

    /**
     * Set both by refreshDevices, which handles the device-list step, and by loadDevice, which
     * handles the single-device step, so an error here can come from either request.
     */
    internal val device: LiveData<Resource<Device>>
        get() = mutableDevice

    internal val productionMeasureList: LiveData<Resource<MeasureList>>
        get() = mutableProductionMeasureList

    internal val installationCurrentMonthMeasureList: LiveData<Resource<MeasureList>>
        get() = mutableInstallationCurrentMonthMeasureList

    internal val productionByHourMeasureList: LiveData<Resource<MeasureList>>
        get() = mutableProductionByHourMeasureList

    internal val lastSevenDaysRatio: LiveData<Resource<Double>>
        get() = mutableLastSevenDaysRatio

    internal val radiationMeasureList: LiveData<Resource<MeasureList>>
        get() = mutableRadiationMeasureList

    internal val radiationByHourMeasureList: LiveData<Resource<MeasureList>>
        get() = mutableRadiationByHourMeasureList

    internal val energyUse: LiveData<Resource<EnergyUse>>
        get() = mutableEnergyUse

    /**
     * Fetched once per ViewModel and shared by every request method below.
     */
    private val installationService = InstallationService.getService()

    /**
     * Collects every Rx subscription made here; clearing it in onCleared disposes them, so no
     * callback writes into LiveData after the ViewModel is gone.
     */
    private val disposables = CompositeDisposable()
    private var mutableDevice = MutableLiveData<Resource<Device>>()
    private var mutableProductionMeasureList = MutableLiveData<Resource<MeasureList>>()
    private var mutableProductionByHourMeasureList = MutableLiveData<Resource<MeasureList>>()
    private var mutableRadiationMeasureList = MutableLiveData<Resource<MeasureList>>()
    private var mutableRadiationByHourMeasureList = MutableLiveData<Resource<MeasureList>>()
    private var mutableInstallationCurrentMonthMeasureList = MutableLiveData<Resource<MeasureList>>()
    private var mutableLastSevenDaysRatio = MutableLiveData<Resource<Double>>()
    private var mutableEnergyUse = MutableLiveData<Resource<EnergyUse>>()

    /**
     * Pending requests are cancelled before the superclass finishes clearing; clear() rather than
     * dispose() leaves the container usable.
     */
    override fun onCleared() {
        disposables.clear()
        super.onCleared()
    }

    /**
     * Entry point of the load chain: a non-empty device list leads to loadDevice for the first
     * entry, which in turn triggers the ratio and monthly production requests.
     */
    fun refreshDevices(userLoginParameters: UserLoginParameters) {
        val email = userLoginParameters.email.trim()
        // The same timestamp feeds both the connection string and the formatted date sent with it,
        // so the two describe one instant; each request method recomputes them instead of reusing
        // older values.
        val requestDate = System.currentTimeMillis()
        val connectionString = RequestFormatUtils.computeMpsConnectionString(
            requestDate,
            email,
            userLoginParameters.password
        )

        val formattedDate = RequestFormatUtils.formatDateTimeZoneUtc(requestDate)

        // subscribeOn moves the network call off the main thread, and observeOn brings callbacks
        // back to it, which LiveData's value setter requires.
        val disposable = installationService.devices(email, connectionString, formattedDate)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ list ->
                if (list.list.isNotEmpty()) {
                    // Only the first device is used; any further entries are ignored.
                    loadDevice(userLoginParameters, list.list[0])
                } else {
                    mutableDevice.value = Resource.error("Empty device list")
                }
            }, {
                // Errors map to messages in the same way in every request method here: an
                // unreachable host gives a connectivity message, an HTTP error gives the server's
                // ApiError message when its body parses, and anything else gives "Unknown Error".
                if (it is UnknownHostException) {
                    mutableDevice.value = Resource.error("Impossible to fetch data, please check your internet connexion")
                } else if (it is HttpException) {
                    // The error body is read as a character stream and parsed straight into
                    // ApiError; a null message from parsing falls back to "Unknown Error".
                    val gson = Gson()
                    val body = it.response().errorBody()
                    if (body != null) {
                        // An empty body or one that is no ApiError, such as a gateway's page
                        val message = try { gson.fromJson(body.charStream(), ApiError::class.java) } catch (e: JsonParseException) { null }
                        mutableDevice.value = Resource.error(message?.message() ?: "Unknown Error")
                    }
                } else {
                    // A timeout or an answer that can't be read
                    mutableDevice.value = Resource.error("Unknown Error")
                }
                it.printStackTrace()
            })
        // Registered so onCleared can cancel it; every request method ends with this same step.
        disposables.add(disposable)
    }

    /**
     * Fetches only while energyUse has never been set, so a repeat call reuses the cached success
     * or error. Use refreshEnergyUse to force a new request.
     */
    fun loadEnergyUse(userLoginParameters: UserLoginParameters, deviceId: Int) {
        if (energyUse.value == null) {
            refreshEnergyUse(userLoginParameters, deviceId)
        }
    }

    /**
     * Always issues the request. A response whose lastWeekTotalProd is empty is posted as an
     * error, not a success, so observers never receive a success without that field filled.
     */
    fun refreshEnergyUse(userLoginParameters: UserLoginParameters, deviceId: Int) {
        val email = userLoginParameters.email.trim()
        val requestDate = System.currentTimeMillis()
        val connectionString = RequestFormatUtils.computeMpsConnectionString(
            requestDate,
            email,
            userLoginParameters.password
        )

        val formattedDate = RequestFormatUtils.formatDateTimeZoneUtc(requestDate)

        val disposable = installationService.energyUse(
            deviceId,
            email,
            connectionString,
            formattedDate
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (!it.lastWeekTotalProd.isEmpty()) {
                    mutableEnergyUse.value = Resource.success(it)
                } else {
                    mutableEnergyUse.value = Resource.error("Unknown Error")
                }

            }, {
                if (it is UnknownHostException) {
                    mutableEnergyUse.value = Resource.error("Impossible to fetch data, please check your internet connexion")
                } else if (it is HttpException) {
                    val gson = Gson()
                    val body = it.response().errorBody()
                    if (body != null) {
                        val message = try { gson.fromJson(body.charStream(), ApiError::class.java) } catch (e: JsonParseException) { null }
                        mutableEnergyUse.value = Resource.error(message?.message() ?: "Unknown Error")
                    }
                } else {
                    mutableEnergyUse.value = Resource.error("Unknown Error")
                }
                it.printStackTrace()
            })
        disposables.add(disposable)
    }

    /**
     * Each call picks one cache slot by its flags and fetches only if that slot has never been
     * set. Example: stepToUse "h" with fromInstallationScreen false refreshes only when
     * productionByHourMeasureList is still null.
     */
    fun loadProductionMeasures(
        userLoginParameters: UserLoginParameters,
        deviceId: Int,
        period: Period,
        stepToUse: String,
        needRadiation: Boolean,
        fromInstallationScreen: Boolean
    ) {
        // fromInstallationScreen is tested first, matching the priority refreshProductionMeasures
        // uses when picking its target list.
        if (fromInstallationScreen && installationCurrentMonthMeasureList.value == null) {
            refreshProductionMeasures(userLoginParameters, deviceId, period, stepToUse, needRadiation, fromInstallationScreen)
        } else if (STEP_HOUR == stepToUse && productionByHourMeasureList.value == null) {
            refreshProductionMeasures(userLoginParameters, deviceId, period, stepToUse, needRadiation, fromInstallationScreen)
        } else if (STEP_DAY == stepToUse && productionMeasureList.value == null) {
            refreshProductionMeasures(userLoginParameters, deviceId, period, stepToUse, needRadiation, fromInstallationScreen)
        }
    }

    /**
     * Always fetches production for the given period and step. On a non-empty result it can chain
     * a radiation request with the same period and step, so radiation data arrives only after
     * production data has been posted.
     */
    fun refreshProductionMeasures(
        userLoginParameters: UserLoginParameters,
        deviceId: Int,
        period: Period,
        stepToUse: String,
        needRadiation: Boolean,
        fromInstallationScreen: Boolean
    ) {
        val email = userLoginParameters.email.trim()
        val requestDate = System.currentTimeMillis()
        val connectionString = RequestFormatUtils.computeMpsConnectionString(
            requestDate,
            email,
            userLoginParameters.password
        )

        val formattedDate = RequestFormatUtils.formatDateTimeZoneUtc(requestDate)

        // The result or the error goes to this list; fromInstallationScreen takes priority over
        // stepToUse.
        val measureList = if (fromInstallationScreen) mutableInstallationCurrentMonthMeasureList else if (STEP_HOUR == stepToUse) mutableProductionByHourMeasureList else mutableProductionMeasureList
        // The period bounds are formatted in the device's local time zone, while the request
        // timestamp uses UTC.
        val disposable = installationService.production(
            deviceId,
            email,
            connectionString,
            formattedDate,
            stepToUse,
            RequestFormatUtils.formatDateLocalTimeZone(period.startDate.time),
            RequestFormatUtils.formatDateLocalTimeZone(period.endDate.time)

        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ list ->
                if (!list.records.isEmpty()) {
                    measureList.value = Resource.success(list)

                    // Reached only after a successful, non-empty production list; an empty list or
                    // a failed request never starts a radiation request.
                    if (needRadiation) {
                        loadRadiationMeasures(userLoginParameters, deviceId, period, stepToUse)
                    }
                } else {
                    measureList.value = Resource.error("Empty measure list")
                }
            }, {
                if (it is UnknownHostException) {
                    measureList.value = Resource.error("Impossible to fetch data, please check your internet connexion")
                } else if (it is HttpException) {
                    val gson = Gson()
                    val body = it.response().errorBody()
                    if (body != null) {
                        val message = try { gson.fromJson(body.charStream(), ApiError::class.java) } catch (e: JsonParseException) { null }
                        measureList.value = Resource.error(message?.message() ?: "Unknown Error")
                    }
                } else {
                    measureList.value = Resource.error("Unknown Error")
                }
                it.printStackTrace()
            })
        disposables.add(disposable)
    }

    /**
     * Called only from refreshProductionMeasures after production succeeds, and only when the
     * caller asked for radiation. It follows the same request and error pattern as the production
     * fetch.
     */
    private fun loadRadiationMeasures(
        userLoginParameters: UserLoginParameters,
        deviceId: Int,
        period: Period,
        stepToUse: String
    ) {
        val email = userLoginParameters.email.trim()
        val requestDate = System.currentTimeMillis()
        val connectionString = RequestFormatUtils.computeMpsConnectionString(
            requestDate,
            email,
            userLoginParameters.password
        )

        val formattedDate = RequestFormatUtils.formatDateTimeZoneUtc(requestDate)

        // Radiation has just two slots, chosen by step alone; "h" goes to the hourly list and any
        // other step goes to the general list.
        val measureList = if (STEP_HOUR == stepToUse) mutableRadiationByHourMeasureList else mutableRadiationMeasureList
        val disposable = installationService.radiation(
            deviceId,
            email,
            connectionString,
            formattedDate,
            stepToUse,
            RequestFormatUtils.formatDateLocalTimeZone(period.startDate.time),
            RequestFormatUtils.formatDateLocalTimeZone(period.endDate.time)
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ list ->
                if (!list.records.isEmpty()) {
                    measureList.value = Resource.success(list)


                } else {
                    measureList.value = Resource.error("Empty measure list")
                }
            }, {
                if (it is UnknownHostException) {
                    measureList.value = Resource.error("Impossible to fetch data, please check your internet connexion")
                } else if (it is HttpException) {
                    val gson = Gson()
                    val body = it.response().errorBody()
                    if (body != null) {
                        val message = try { gson.fromJson(body.charStream(), ApiError::class.java) } catch (e: JsonParseException) { null }
                        measureList.value = Resource.error(message?.message() ?: "Unknown Error")
                    }
                } else {
                    measureList.value = Resource.error("Unknown Error")
                }
                it.printStackTrace()
            })
        disposables.add(disposable)

    }

    /**
     * Second step of the refreshDevices chain: it fetches one device by id and, on success, starts
     * the ratio and current-month production requests.
     */
    private fun loadDevice(userLoginParameters: UserLoginParameters, deviceId: Int) {
        val email = userLoginParameters.email.trim()
        val requestDate = System.currentTimeMillis()
        val connectionString = RequestFormatUtils.computeMpsConnectionString(
            requestDate,
            email,
            userLoginParameters.password
        )

        val formattedDate = RequestFormatUtils.formatDateTimeZoneUtc(requestDate)

        val disposable = installationService.device(deviceId, email, connectionString, formattedDate)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // An empty idDevice in an otherwise successful response is treated as an error,
                // and no follow-up requests start.
                if (!it.idDevice.isEmpty()) {
                    mutableDevice.value = Resource.success(it)
                    // Both follow-ups run in parallel after the device is posted; neither waits
                    // for the other.
                    loadLastSevenDayRatio(userLoginParameters, deviceId)
                    // Fixed arguments: daily step, no radiation, and fromInstallationScreen true.
                    // The result therefore lands in installationCurrentMonthMeasureList for the
                    // span from the first of this month to now.
                    refreshProductionMeasures(userLoginParameters, deviceId, thisMonthsPeriod, STEP_DAY, false, true)
                } else {
                    mutableDevice.value = Resource.error("Unknown Error")
                }
            }, {
                if (it is UnknownHostException) {
                    mutableDevice.value = Resource.error("Impossible to fetch data, please check your internet connexion")
                } else if (it is HttpException) {
                    val gson = Gson()
                    val body = it.response().errorBody()
                    if (body != null) {
                        val message = try { gson.fromJson(body.charStream(), ApiError::class.java) } catch (e: JsonParseException) { null }
                        mutableDevice.value = Resource.error(message?.message() ?: "Unknown Error")
                    }
                } else {
                    mutableDevice.value = Resource.error("Unknown Error")
                }
                it.printStackTrace()
            })
        disposables.add(disposable)

    }

    /**
     * Fetches a single Double for the device. A NaN value is treated as having no data, not as a
     * success.
     */
    private fun loadLastSevenDayRatio(userLoginParameters: UserLoginParameters, deviceId: Int) {
        val email = userLoginParameters.email.trim()
        val requestDate = System.currentTimeMillis()
        val connectionString = RequestFormatUtils.computeMpsConnectionString(
            requestDate,
            email,
            userLoginParameters.password
        )

        val formattedDate = RequestFormatUtils.formatDateTimeZoneUtc(requestDate)

        val disposable = installationService.lastSevenDayRatio(
            deviceId,
            email,
            connectionString,
            formattedDate
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ ratio ->
                if (!ratio.isNaN()) {
                    // NaN never equals itself, so isNaN is needed here; a comparison with == would
                    // not detect it.
                    mutableLastSevenDaysRatio.value = Resource.success(ratio)
                } else {
                    mutableLastSevenDaysRatio.value = Resource.error("Empty measure list")
                }
            }, {
                if (it is UnknownHostException) {
                    mutableLastSevenDaysRatio.value = Resource.error("Impossible to fetch data, please check your internet connexion")
                } else if (it is HttpException) {
                    val gson = Gson()
                    val body = it.response().errorBody()
                    if (body != null) {
                        val message = try { gson.fromJson(body.charStream(), ApiError::class.java) } catch (e: JsonParseException) { null }
                        mutableLastSevenDaysRatio.value = Resource.error(message?.message() ?: "Unknown Error")
                    }
                } else {
                    mutableLastSevenDaysRatio.value = Resource.error("Unknown Error")
                }
                it.printStackTrace()
            })
        disposables.add(disposable)
    }

    /**
     * Shared step codes and helpers that build Period values from the device's default Calendar.
     */
    companion object {

        /**
         * Step codes passed straight to the service and used here to choose the hourly or daily
         * cache slots; any other string is treated like the daily case.
         */
        const val STEP_HOUR = "h"
        const val STEP_DAY = "d"

        /**
         * Returns the day before the given date, from midnight to midnight. Example: 14:30 on the
         * 15th gives an end of 00:00 on the 15th and a start of 00:00 on the 14th.
         */
        fun getDayPeriodAroundDate(date: Date): Period {
            val calendar = Calendar.getInstance()
            calendar.time = date
            calendar.set(Calendar.HOUR_OF_DAY, 0)                    //set all time to 00h00
            // clear() sets the field to 0, so minutes, seconds and milliseconds end up as 00.
            calendar.clear(Calendar.MINUTE)
            calendar.clear(Calendar.SECOND)
            calendar.clear(Calendar.MILLISECOND)

            val endDate = calendar.time
            // Adding calendar days keeps the local wall-clock time, so a span crossing a
            // daylight-saving change keeps midnight boundaries, but its length differs from a
            // whole number of 24-hour blocks.
            calendar.add(Calendar.DAY_OF_YEAR, -1)
            val startDate = calendar.time

            return Period(startDate, endDate)
        }


        /**
         * Same truncation as the day helper but goes back seven days. Example: 14:30 on the 15th
         * gives a start of 00:00 on the 8th and an end of 00:00 on the 15th.
         */
        fun getWeekPeriodAroundDate(date: Date): Period {
            val calendar = Calendar.getInstance()
            calendar.time = date
            calendar.set(Calendar.HOUR_OF_DAY, 0)                    //set all time to 00h00
            calendar.clear(Calendar.MINUTE)
            calendar.clear(Calendar.SECOND)
            calendar.clear(Calendar.MILLISECOND)

            val endDate = calendar.time
            calendar.add(Calendar.DAY_OF_YEAR, -7)
            val startDate = calendar.time

            return Period(startDate, endDate)
        }

        /**
         * Goes back a fixed 30 days, not one calendar month, so the start falls on a different
         * day-of-month depending on month lengths. Example: an end on the 31st of a 31-day month
         * gives a start on the 1st of that month.
         */
        fun getMonthPeriodAroundDate(date: Date): Period {
            val calendar = Calendar.getInstance()
            calendar.time = date
            calendar.set(Calendar.HOUR_OF_DAY, 0)                    //set all time to 00h00
            calendar.clear(Calendar.MINUTE)
            calendar.clear(Calendar.SECOND)
            calendar.clear(Calendar.MILLISECOND)

            val endDate = calendar.time
            calendar.add(Calendar.DAY_OF_YEAR, -30)
            val startDate = calendar.time

            return Period(startDate, endDate)
        }

        /**
         * Recomputed on every read, so the period's end is the moment of the call, not the moment
         * the ViewModel was created.
         */
        val thisMonthsPeriod: Period
            get() {
                val now = Calendar.getInstance().time
                return Period(firstDayOfMonth, now)
            }


        /**
         * Midnight on the first day of the current month, built from the current time each time it
         * is read; the hour, minute and second fields are reset, while the other fields keep their
         * current values.
         */
        val firstDayOfMonth: Date
            get() {
                val calendar = Calendar.getInstance()
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                calendar.clear(Calendar.MINUTE)
                calendar.clear(Calendar.SECOND)
                return calendar.time
            }


    }
}
