/*
 * Runs the login request and publishes its outcome as a Resource<User> in LiveData. loadUser first
 * checks email and password, and each failed check publishes a paramsNotReady code. When both
 * pass, it publishes loading, builds the connection string and UTC date from one timestamp, and
 * calls the authentication service off the main thread. Results come back on the main thread as
 * success or an error message, and onCleared drops any pending request.
 */
package com.pellalia.rtone.fr.pvmeter.login

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.pellalia.rtone.fr.pvmeter.api.AuthenticateService
import com.pellalia.rtone.fr.pvmeter.model.ApiError
import com.pellalia.rtone.fr.pvmeter.model.User
import com.pellalia.rtone.fr.pvmeter.model.UserLoginParameters
import com.pellalia.rtone.fr.pvmeter.repository.Resource
import com.pellalia.rtone.fr.pvmeter.utils.RequestFormatUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.net.UnknownHostException

import retrofit2.HttpException

class UserViewModel : ViewModel() {

    /**
     * Fetched once when the view model is built, and used for every login call.
     */
    private val authenticateService: AuthenticateService = AuthenticateService.getService()
    /**
     * Holds each login subscription so onCleared can drop it; a dropped request publishes nothing.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()
    private var user: MutableLiveData<Resource<User>> = MutableLiveData()

    companion object {
        const val EMAIL_REQUIRED = "email_required"
        const val PASSWORD_REQUIRED = "password_required"
    }

    /**
     * Observers get a read-only view; only this class writes the value.
     */
    internal fun getUser(): LiveData<Resource<User>> {
        return user
    }

    override fun onCleared() {
        disposables.clear()
        super.onCleared()
    }

    fun loadUser(userLoginParameters: UserLoginParameters) {
        // On failure the check has already published paramsNotReady, so nothing else is sent; email
        // is checked first, so an empty email hides a missing password.
        if (!checkFormValidity(userLoginParameters.email, userLoginParameters.password))
            return
        // Observers see loading between a passed check and the final success or error.
        user.value = Resource.loading()
        // Trimming happens after the check, so an all-space email passes it.
        val email = userLoginParameters.email.trim()
        // One timestamp feeds both the connection string and the date string, so the two always
        // agree.
        val timestamp = System.currentTimeMillis()
        // Built from the trimmed email, but from the password exactly as typed.
        val mpsConnectionString = RequestFormatUtils.computeMpsConnectionString(timestamp, email, userLoginParameters.password)
        val dateTimeZoneUtc = RequestFormatUtils.formatDateTimeZoneUtc(timestamp)
        // The request runs on the io scheduler, and results are delivered on the main thread,
        // where LiveData values are set.
        val disposable = authenticateService.authenticate(email, mpsConnectionString, dateTimeZoneUtc)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { result ->
                            if (result.firstName == null || result.firstName?.isEmpty()!!)
                                user.value = Resource.error("Unknown Error")
                            else user.value = Resource.success(result)},
                        { error ->
                            if (error is UnknownHostException)
                                user.value = Resource.error("Impossible to fetch data, please check your internet connexion")
                            else if (error is HttpException) {
                                val gson = Gson()
                                val body = error.response().errorBody()
                                if (body != null) {
                                    // A body that is empty, no ApiError or without a message gives
                                    // the unknown error.
                                    val e = try { gson.fromJson(body.charStream(), ApiError::class.java) } catch (parseError: JsonParseException) { null }
                                    // Gson fills ApiError's private fields by reflection, so the
                                    // message in the error body reaches observers unchanged.
                                    user.value = Resource.error(e?.message() ?: "Unknown Error")
                                }
                            } else
                                // A timeout or an answer that can't be read
                                user.value = Resource.error("Unknown Error")
                            // Printed for every kind of error, after any message is published.
                            error.printStackTrace()
                        })
        disposables.add(disposable)
    }


    private fun checkFormValidity(email: String?, mps: String?): Boolean {
        return checkEmailValidity(email) && checkMpsValidity(mps)
    }

    private fun checkEmailValidity(email: String?): Boolean {
        if (email == null || email.isEmpty()) {
            user.value = Resource.paramsNotReady(EMAIL_REQUIRED)
            return false
        }
        return true
    }

    /**
     * Only null or empty fails, so a password made of spaces passes.
     */
    private fun checkMpsValidity(mps: String?): Boolean {
        if (mps == null || mps.isEmpty()) {
            user.value = Resource.paramsNotReady(PASSWORD_REQUIRED)
            return false
        }
        return true
    }

}
