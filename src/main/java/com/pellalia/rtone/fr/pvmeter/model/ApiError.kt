/*
 * Holds an error's HTTP status and optional message, which are exposed through read-only getters.
 */
package com.pellalia.rtone.fr.pvmeter.model

class ApiError{
    private var httpStatus: Int = 0
    private var message: String? = null

    fun httpStatus() : Int{
        return httpStatus
    }

    fun message() : String?{
        return message
    }
}
