/*
 * Holds twelve totals: production, consumption, self-consumption and consumption from the network,
 * for each of yesterday, last week and the current month.
 */
package com.pellalia.rtone.fr.pvmeter.model

/**
 * Every value is a String, so it must be parsed before any arithmetic.
 */
data class EnergyUse (
    var yesterdayTotalProd: String,
    var yesterdayTotalConsumption: String,
    var yesterdayTotalSelfConsumption: String,
    var yesterdayTotalConsumptionFromNetwork: String,
    var lastWeekTotalProd: String,
    var lastWeekTotalConsumption: String,
    var lastWeekTotalSelfConsumption: String,
    var lastWeekTotalConsumptionFromNetwork: String,
    var currentMonthTotalProd: String,
    var currentMonthTotalConsumption: String,
    var currentMonthTotalSelfConsumption: String,
    var currentMonthTotalConsumptionFromNetwork: String
)
