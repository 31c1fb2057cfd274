/*
 * Holds one dated reading and gives its day of the year from the default-time-zone calendar.
 */
package com.pellalia.rtone.fr.pvmeter.model

import java.util.Calendar
import java.util.Date

data class Measure(var measureDate: Date, var measure: Double) {

    fun getDay() : Int {
        val calendar = Calendar.getInstance();
        calendar.time = measureDate;
        return calendar.get(Calendar.DAY_OF_YEAR);
    }
}
