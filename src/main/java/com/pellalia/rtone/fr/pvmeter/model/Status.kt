/*
 * Enumerates the four status values, including LOADING and PARAMS_NOT_READY.
 */
package com.pellalia.rtone.fr.pvmeter.model

enum class Status {
    SUCCESS,
    ERROR,
    LOADING,
    PARAMS_NOT_READY
}
