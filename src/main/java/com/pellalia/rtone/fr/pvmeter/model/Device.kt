/*
 * Holds one device's identity, SIM number, state, connection and index dates, and settings. Dates
 * and most settings are nullable, while the id, SIM number, state and energy-use flag are always
 * set.
 */
package com.pellalia.rtone.fr.pvmeter.model

import java.util.Date

data class Device (var idDevice : String,
                   var simNumber : String,
                   var state : Boolean,
                   var firstConnectionDate: Date?,
                   var lastConnectionDate: Date? ,
                   var lastIndexDate: Date? ,
                   var expirationDate: Date? ,
                   var lastIndex: String?,
                   var peakPower: String?,
                   var kwhCost : String?,
                   var lowPrThreshold: String? ,
                   var energyUseEnabled : Boolean ) {
    /**
     * These two ratio thresholds are plain constants, and nothing in this class reads them.
     */
    companion object {
        const val DEVICE_CRITICAL_RATIO_DEFAULT_THRESHOLD = 0.5
        const val DEVICE_SATISFYING_RATIO_THRESHOLD = 0.75
    }
}
