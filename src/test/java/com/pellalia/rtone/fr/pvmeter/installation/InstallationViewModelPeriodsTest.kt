/*
 * Checks InstallationViewModel's period helpers on fixed dates. Each period ends at midnight of
 * the given day and starts one, seven or thirty days earlier, and this month's period runs from
 * the first of the month at midnight to the moment of the call.
 */
package com.pellalia.rtone.fr.pvmeter.installation

import com.pellalia.rtone.fr.pvmeter.model.Period
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar
import java.util.Date

class InstallationViewModelPeriodsTest {

    private fun date(year: Int, month: Int, day: Int, hour: Int = 0, minute: Int = 0, second: Int = 0, ms: Int = 0): Date =
        Calendar.getInstance().apply {
            // clear() drops every field taken from the current time, so any field not set below is
            // zero and the dates compare exactly.
            clear()
            set(year, month, day, hour, minute, second)
            set(Calendar.MILLISECOND, ms)
        }.time

    @Test
    fun periodsEndAtTheDateMidnightAndReachOneSevenOrThirtyDaysBack() {
        val afternoon = date(2024, Calendar.MARCH, 15, 14, 32, 10, 500)
        val midnight = date(2024, Calendar.MARCH, 15)
        // At 14:32 on 15 March, the day period runs from 14 March at midnight to 15 March at
        // midnight; the time of day is dropped.
        assertEquals(Period(date(2024, Calendar.MARCH, 14), midnight), InstallationViewModel.getDayPeriodAroundDate(afternoon))
        assertEquals(Period(date(2024, Calendar.MARCH, 8), midnight), InstallationViewModel.getWeekPeriodAroundDate(afternoon))
        // 2024 is a leap year, so thirty days back from 15 March, through 29 February, is 14
        // February.
        assertEquals(Period(date(2024, Calendar.FEBRUARY, 14), midnight), InstallationViewModel.getMonthPeriodAroundDate(afternoon))
        // Across a year
        assertEquals(date(2025, Calendar.DECEMBER, 27),
            InstallationViewModel.getWeekPeriodAroundDate(date(2026, Calendar.JANUARY, 3, 9)).startDate)
    }

    @Test
    fun thisMonthRunsFromTheFirstAtMidnightToNow() {
        val before = Date()
        val period = InstallationViewModel.thisMonthsPeriod
        val first = Calendar.getInstance().apply { time = period.startDate }

        assertEquals(1, first.get(Calendar.DAY_OF_MONTH))
        assertEquals(0, first.get(Calendar.HOUR_OF_DAY) + first.get(Calendar.MINUTE) + first.get(Calendar.SECOND))
        assertEquals(Calendar.getInstance().get(Calendar.MONTH), first.get(Calendar.MONTH))
        // The end date is taken during the call, so it is not before the moment recorded just
        // ahead of it.
        assertEquals(false, period.endDate.before(before))
    }
}
