/*
 * Wraps a list of integers in a data class that has value equality.
 */
package com.pellalia.rtone.fr.pvmeter.model

data class DeviceList(var list: List<Int>)
