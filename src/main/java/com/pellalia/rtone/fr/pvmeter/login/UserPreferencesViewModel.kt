/*
 * Fetches a user's preferences from AuthenticateService and publishes loading, success or error as
 * Resource values on a LiveData that the login screen observes. loadPreferences builds a
 * connection string from the current time, the trimmed email and the password, and sends it
 * together with that same time formatted in UTC. The call runs on the IO scheduler and delivers on
 * the main thread. Its subscription is held in a CompositeDisposable that is cleared when the
 * ViewModel is destroyed. Each kind of failure is mapped to a readable message.
 */
package com.pellalia.rtone.fr.pvmeter.login

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.pellalia.rtone.fr.pvmeter.api.AuthenticateService
import com.pellalia.rtone.fr.pvmeter.model.ApiError
import com.pellalia.rtone.fr.pvmeter.model.UserLoginParameters
import com.pellalia.rtone.fr.pvmeter.model.UserPreferences
import com.pellalia.rtone.fr.pvmeter.repository.Resource
import com.pellalia.rtone.fr.pvmeter.utils.RequestFormatUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.net.UnknownHostException

import retrofit2.HttpException

class UserPreferencesViewModel : ViewModel() {

    /**
     * The mutable holder stays private, and observers get it only as the read-only preferences
     * property.
     */
    private val mutablePreferences = MutableLiveData<Resource<UserPreferences>>()
    internal val preferences: LiveData<Resource<UserPreferences>>
        get() = mutablePreferences

    /**
     * The service is obtained once per ViewModel and reused for every request.
     */
    private val authenticateService = AuthenticateService.getService()
    private val disposables = CompositeDisposable()

    override fun onCleared() {
        disposables.clear()
        super.onCleared()
    }

    fun loadPreferences(userLoginParameters: UserLoginParameters) {
        // Setting LOADING synchronously means observers see it before any result, and the value
        // setter requires the main thread.
        mutablePreferences.value = Resource.loading()

        // Build trimmed email
        val email = userLoginParameters.email.trim()
        // Build request headers parameters
        // Time in milliseconds UTC
        val timeInMilliSecondsUTC = System.currentTimeMillis()

        // One timestamp feeds both the connection string and the date header, so the two values
        // describe the same instant.
        val mpsConnectionString = RequestFormatUtils.computeMpsConnectionString(timeInMilliSecondsUTC, email, userLoginParameters.password)

        // Time formatted in UTC
        val dateTime = RequestFormatUtils.formatDateTimeZoneUtc(timeInMilliSecondsUTC)

        // Disposes automatically when ViewModel is cleared
        disposables.add(authenticateService.preferences(email, mpsConnectionString, dateTime)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                mutablePreferences.value = Resource.success(result)
            }, { error ->
                if (error is UnknownHostException)
                    // A host that cannot be resolved is reported as a connectivity problem.
                    mutablePreferences.value = Resource.error("Impossible to fetch data, please check your internet connexion")
                else if (error is HttpException) {
                    // If the response has no error body, no Resource is posted for this failure.
                    val gson = Gson()
                    error.response().errorBody()?.let { body ->
                        // A body that is empty, no ApiError or without a message gives the unknown
                        // error.
                        try { gson.fromJson<ApiError>(body.charStream(), ApiError::class.java) } catch (e: JsonParseException) { null }
                            .let { apiError ->
                                mutablePreferences.value = Resource.error(apiError?.message() ?: "Unknown Error")
                            }
                    }
                } else
                    // A timeout or an answer that can't be read
                    mutablePreferences.value = Resource.error("Unknown Error")
                // The stack trace is printed for every kind of failure, after its message is set.
                error.printStackTrace()
            })
        )

    }
}
