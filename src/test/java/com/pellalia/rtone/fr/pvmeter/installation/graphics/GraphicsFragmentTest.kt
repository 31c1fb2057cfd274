package com.pellalia.rtone.fr.pvmeter.installation.graphics

import android.arch.lifecycle.ViewModelProviders
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.view.View
import com.google.gson.JsonArray
import com.highsoft.highcharts.Common.HIChartsClasses.HISeries
import com.pellalia.rtone.fr.pvmeter.AppTest
import com.pellalia.rtone.fr.pvmeter.R
import com.pellalia.rtone.fr.pvmeter.installation.InstallationViewModel
import com.pellalia.rtone.fr.pvmeter.model.Period
import kotlinx.android.synthetic.main.fragment_graphic.*
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar
import java.util.Date

class GraphicsFragmentTest : AppTest() {

    private lateinit var fragment: GraphicsFragment

    private fun openCharts() {
        val activity = startInstallation()
        // Until the dashboard has this month's production, its last answer
        val viewModel = ViewModelProviders.of(activity).get(InstallationViewModel::class.java)
        waitUntil { viewModel.installationCurrentMonthMeasureList.value != null }
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_graphic
        shadowOf(Looper.getMainLooper()).idle()
        // The tab fragment is the only one in the manager, so single() finds the graphics
        // fragment.
        fragment = activity.supportFragmentManager.fragments.single() as GraphicsFragment
    }

    /** Until the hourly and the daily measures have both been charted */
    private fun openChartsAndWait() {
        openCharts()
        val viewModel = ViewModelProviders.of(fragment.activity!!).get(InstallationViewModel::class.java)
        waitUntil { viewModel.radiationByHourMeasureList.value != null && viewModel.radiationMeasureList.value != null }
    }

    private fun series(): List<HISeries> = fragment.hc.options!!.series!!

    /**
     * Each point is an array holding the timestamp in milliseconds and the value.
     */
    private fun point(series: Int, index: Int) = series()[series].data!![index] as DoubleArray

    private fun shown() = fragment.period_label.text.toString()

    private fun daysAgo(days: Int): Date = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -days) }.time

    private fun label(period: Period) = period.formatToDisplay("to")

    @Test
    fun showsDayWeekAndMonthProductionWithRadiationAndEarningsThroughTheToggles() {
        openChartsAndWait()

        // Yesterday hour by hour: production over the peak power, and radiation
        val day = InstallationViewModel.getDayPeriodAroundDate(Date())
        assertEquals(label(day), shown())
        assertEquals(listOf("Production", "Radiation"), series().map { it.name })
        assertEquals("29B6F6", series()[0].color!!.hexValue)
        assertEquals(25, series()[0].data!!.size)
        val noon = Calendar.getInstance().apply { time = day.startDate; set(Calendar.HOUR_OF_DAY, 12) }.time.time.toDouble()
        assertArrayEquals(doubleArrayOf(noon, 1180 / 3000.0), point(0, 12), 0.0)
        assertArrayEquals(doubleArrayOf(noon, 430.0), point(1, 12), 0.0)
        // Yesterday's 6220 Wh round to 6 kWh.
        assertEquals("6 kWh", fragment.total_label_value.text.toString())

        // The last seven days day by day, today's zero left out
        fragment.btn_week.performClick()
        assertEquals(label(InstallationViewModel.getWeekPeriodAroundDate(Date())), shown())
        assertEquals(7, series()[0].data!!.size)
        // 7 × 6220 = 43540 Wh, which rounds to 44 kWh.
        assertEquals("44 kWh", fragment.total_label_value.text.toString())

        fragment.btn_month.performClick()
        assertEquals(30, series()[0].data!!.size)
        // 30 × 6220 = 186600 Wh, which rounds to 187 kWh.
        assertEquals("187 kWh", fragment.total_label_value.text.toString())

        fragment.currency_icon.performClick()
        assertEquals(listOf("Earnings"), series().map { it.name })
        // Earnings are Wh times 0.174 per kWh: one day of 6220 Wh gives 1.08228, and the thirty
        // days give 32.4684, shown as 32.47 €.
        assertEquals(6220 * 0.174 / 1000, point(0, 0)[1], 1e-9)
        assertEquals(String.format("%.2f €", 30 * 6220 * 0.174 / 1000), fragment.total_label_value.text.toString())

        fragment.bold_icon.performClick()
        // The bold icon goes back to production and radiation, with the total in kWh again.
        assertEquals(2, series().size)
        assertEquals("187 kWh", fragment.total_label_value.text.toString())
    }

    @Test
    fun theArrowsMoveThePeriodFetchingOnlyOutsideTheLoadedRangeAndNeverPastToday() {
        openChartsAndWait()

        // The week before lies in the thirty days loaded: shown at once.
        fragment.btn_week.performClick()
        fragment.minus.performClick()
        // The label is checked with no wait, which shows that no request was needed.
        assertEquals(label(InstallationViewModel.getWeekPeriodAroundDate(daysAgo(7))), shown())

        // A day other than yesterday is fetched, then shown.
        fragment.btn_day.performClick()
        fragment.minus.performClick()
        // The day button keeps the date seven days back. One step back leaves the hourly data
        // already loaded, so the overlay shows while the day is fetched.
        assertEquals(View.VISIBLE, fragment.chart_overlay.visibility)
        waitUntil { shown() == label(InstallationViewModel.getDayPeriodAroundDate(daysAgo(8))) }
        fragment.plus.performClick()
        waitUntil { shown() == label(InstallationViewModel.getDayPeriodAroundDate(daysAgo(7))) }

        // Forward a month stops at today, and no further.
        fragment.btn_month.performClick()
        // A month forward from seven days back would end after today, so the period is held at the
        // month ending today, and a second tap leaves it there.
        fragment.plus.performClick()
        val thisMonth = label(InstallationViewModel.getMonthPeriodAroundDate(Date()))
        assertEquals(thisMonth, shown())
        fragment.plus.performClick()
        assertEquals(thisMonth, shown())
    }

    @Test
    fun withoutRadiationOrKwhCostOnlyProductionIsChartedAndTheCurrencyIsHidden() {
        // displayRadiation is stored as a string in the preferences; "false" turns the radiation
        // series off.
        preferences.addProperty("displayRadiation", "false")
        device.remove("kwhCost")
        saveData()
        openChartsAndWait()

        assertEquals(listOf("Production"), series().map { it.name })
        assertEquals(View.INVISIBLE, fragment.currency_icon.visibility)
    }

    @Test
    fun showsTheErrorWhenThereAreNoMeasures() {
        deviceData.add("production", JsonArray())
        saveData()
        openCharts()

        // The dashboard's for this month, then the charts' for the day and the month
        waitUntil { ShadowDialog.getShownDialogs().size == 3 }
        assertEquals("Empty measure list", latestDialogMessage())
    }

    @Test
    fun anArrowTapAfterTheErrorAsksForTheDayBefore() {
        deviceData.add("radiation", JsonArray())
        saveData()
        openCharts()
        val viewModel = ViewModelProviders.of(fragment.activity!!).get(InstallationViewModel::class.java)

        // One error for the hourly radiation, one for the daily
        waitUntil { ShadowDialog.getShownDialogs().size == 2 }
        latestDialog()!!.dismiss()
        // From yesterday, one step back asks for the hours of the day before yesterday. Production
        // by hour loads, and radiation fails again, opening a third dialog.
        fragment.minus.performClick()

        waitUntil { ShadowDialog.getShownDialogs().size == 3 }
        // The day before yesterday was asked for
        val dayBefore = InstallationViewModel.getDayPeriodAroundDate(daysAgo(1))
        // The first hourly record carries the start of that period, midnight two days ago.
        assertEquals(dayBefore.startDate, viewModel.productionByHourMeasureList.value!!.data!!.records.first().measureDate)
        assertEquals("Empty measure list", latestDialogMessage())
    }
}
