/*
 * Stand-in for the Highcharts Android colour class, which no registry serves here: it keeps the
 * hexadecimal value it is made from.
 */
package com.highsoft.highcharts.Common

class HIColor private constructor(val hexValue: String) {

    companion object {
        fun initWithHexValue(hex: String) = HIColor(hex)
    }
}
