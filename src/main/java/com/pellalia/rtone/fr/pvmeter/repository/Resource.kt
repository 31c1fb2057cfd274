package com.pellalia.rtone.fr.pvmeter.repository

import com.pellalia.rtone.fr.pvmeter.model.Status

/**
 * One state of a loaded value, as the view models publish it: its status, the data on success and
 * the message on an error or an unready form.
 */
data class Resource<out T>(val status: Status, val data: T?, val message: String?) {

    companion object {
        fun <T> success(data: T): Resource<T> = Resource(Status.SUCCESS, data, null)

        fun <T> error(message: String?): Resource<T> = Resource(Status.ERROR, null, message)

        fun <T> loading(): Resource<T> = Resource(Status.LOADING, null, null)

        fun <T> paramsNotReady(message: String): Resource<T> = Resource(Status.PARAMS_NOT_READY, null, message)
    }
}
