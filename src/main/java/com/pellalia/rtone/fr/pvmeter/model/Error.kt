/*
 * Pairs an integer code with a message; both properties are mutable.
 */
package com.pellalia.rtone.fr.pvmeter.model

data class Error(
    var code: Int,
    var message: String)
