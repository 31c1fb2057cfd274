/*
 * Checks MeasureList on four measures, the last past the week: period totals in kWh and money, and
 * chart points scaled by peak or kWh cost.
 */
package com.pellalia.rtone.fr.pvmeter.model

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar
import java.util.Date

class MeasureListTest {

    private fun at(day: Int, hour: Int = 0): Date = Calendar.getInstance().apply {
        // clear() drops the seconds and milliseconds getInstance() carries, so equal arguments
        // give equal Dates.
        clear()
        set(2026, Calendar.JUNE, day, hour, 0)
    }.time

    private val week = Period(at(1), at(8))
    private val list = MeasureList(listOf(
        Measure(at(1), 1500.0), Measure(at(4), 1000.0), Measure(at(8), 0.0), Measure(at(9), 7000.0)))

    @Test
    fun totalsSumTheMeasuresOfThePeriodBoundsIncluded() {
        // 1500 + 1000 + 0 Wh is 2.5 kWh, rounded up to 3; day 9 falls outside.
        assertEquals(3, list.getTotalProductionInPeriod(week))
        // The earning uses the unrounded 2.5 kWh: 2.5 × 0.2 = 0.5.
        assertEquals(0.5, list.getTotalEarningInPeriod(week, kwhCost = 0.2), 1e-12)
        assertEquals(0, list.getTotalProductionInPeriod(Period(at(10), at(20))))
        // Whole kWh rounded half up
        assertEquals(2, MeasureList(listOf(Measure(at(2), 2499.0))).getTotalProductionInPeriod(week))
    }

    @Test
    fun chartPointsAreScaledAndTheZeroOfTheLastDayIsLeftOutOfDailySteps() {
        val production = list.getProductionMeasureListInPeriod("d", week, peak = 3000.0)
        // Days 1 and 4 only; 1500 / 3000 peak gives 0.5.
        assertEquals(2, production.size)
        assertArrayEquals(doubleArrayOf(at(1).time.toDouble(), 0.5), production[0], 0.0)

        val earnings = list.getEarningMeasureListInPeriod("d", week, kwhCost = 0.2)
        assertArrayEquals(doubleArrayOf(at(1).time.toDouble(), 0.3), earnings[0], 1e-12)

        val hourly = list.getRadiationMeasureListInPeriod(week, "h")
        // Hourly steps keep day 8's zero.
        assertEquals(3, hourly.size)
        assertArrayEquals(doubleArrayOf(at(8).time.toDouble(), 0.0), hourly[2], 0.0)
    }
}
