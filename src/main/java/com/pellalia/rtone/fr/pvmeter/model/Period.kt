/*
 * Holds a start and end date and renders both in the default locale's long date form, joined by a
 * caller-supplied word.
 */
package com.pellalia.rtone.fr.pvmeter.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class Period (var startDate: Date, var endDate: Date) {

    fun formatToDisplay(middleWord: String) : String {
        val format = SimpleDateFormat("dd MMMM yyy", Locale.getDefault());

        return String.format("%s %s %s", format.format(startDate), middleWord, format.format(endDate));
    }

}
