/*
 * Lists the two things a chart can show: production or earnings.
 */
package com.pellalia.rtone.fr.pvmeter.model

enum class ChartMode {
    PRODUCTION,
    EARNINGS
}
