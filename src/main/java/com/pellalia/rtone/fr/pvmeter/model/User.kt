/*
 * Holds a nullable email and names, and a producer flag that is false by default.
 */
package com.pellalia.rtone.fr.pvmeter.model

data class User(var email: String?, var firstName: String?, var lastName: String?, var producer: Boolean = false)
