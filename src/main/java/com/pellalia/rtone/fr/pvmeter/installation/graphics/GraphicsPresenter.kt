/*
 * Turns device data and measure lists, which arrive wrapped in Resource objects, into Highcharts
 * series and totals for a day, week or month chart, and pushes them to the view. Production lists
 * are only cached when they arrive. Radiation arrivals trigger the recomputation: the hourly list
 * rebuilds the day data and the daily list rebuilds the week and month data, so each production
 * list must land before its radiation list. Arrow buttons move referenceDate by the current step
 * and either ask the view to reload or recompute from the cached lists. lastDeviceReceived and the
 * three period fields are lateinit, so a device and init() must come before any recomputation or
 * arrow click.
 */
package com.pellalia.rtone.fr.pvmeter.installation.graphics

import com.highsoft.highcharts.Common.HIChartsClasses.HIDateTimeLabelFormats
import com.highsoft.highcharts.Common.HIChartsClasses.HISeries
import com.highsoft.highcharts.Common.HIChartsClasses.HITooltip
import com.pellalia.rtone.fr.pvmeter.installation.InstallationViewModel
import com.pellalia.rtone.fr.pvmeter.model.ChartMode
import com.pellalia.rtone.fr.pvmeter.model.Device
import com.pellalia.rtone.fr.pvmeter.model.MeasureList
import com.pellalia.rtone.fr.pvmeter.model.Period
import com.pellalia.rtone.fr.pvmeter.model.Status
import com.pellalia.rtone.fr.pvmeter.model.UserPreferences
import com.pellalia.rtone.fr.pvmeter.repository.Resource
import java.util.Calendar
import java.util.Date

/**
 * Presenter for the graphics screen; the view passed in is the only place results are sent,
 * through the display and onNeedToReload calls.
 */
class GraphicsPresenter(
        view: IGraphicsView,
        private val userPreferences: UserPreferences,
): IGraphicsPresenter {

    private val graphicsView = view
    /**
     * Chosen by the currency and bold buttons; each update method reads it to decide between the
     * production and earnings chart.
     */
    private var chartMode = ChartMode.PRODUCTION
    /**
     * Only 1, 7 and 30 are acted on; any other value makes updateChart, computeMeasure and
     * reloadDataIfNeeded do nothing. It starts at 1, so the day chart is shown first.
     */
    private var periodStepValueInDays: Int = 1
    /**
     * The four caches start empty, so the period queries run on an empty list until data arrives.
     * The daily lists feed the week and month views, and the hourly lists feed the day view.
     */
    private var lastProductionMeasureListReceived = MeasureList(ArrayList())
    private var lastProductionByHourMeasureListReceived = MeasureList(ArrayList())
    private var lastRadiationMeasureListReceived = MeasureList(ArrayList())
    private var lastRadiationByHourMeasureListReceived = MeasureList(ArrayList())
    /**
     * Set only on a SUCCESS with non-null data; the compute methods read peakPower and kwhCost
     * from it without checking that it has been set.
     */
    private lateinit var lastDeviceReceived: Device
    /**
     * The date the arrows move; every displayed period is computed around it.
     */
    private var referenceDate = Calendar.getInstance().time
    /**
     * These three periods mark the range of data already loaded, not the displayed range. Only
     * init and the radiation handlers reset them, and arrow clicks do not, so they can be compared
     * against the new date.
     */
    private lateinit var selectedWeekPeriod: Period
    private lateinit var selectedMonthPeriod: Period
    private lateinit var selectedDayPeriod: Period


    // Highcharts series
    private var selectedDayProductionSeries = HISeries()
    /**
     * Each series is replaced by a new object on every recomputation, never edited in place,
     * except that the week and month earnings get their data after they are created.
     */
    private var selectedWeekProductionSeries = HISeries()
    private var selectedMonthProductionSeries = HISeries()
    private var selectedDayRadiationSeries = HISeries()
    private var selectedWeekRadiationSeries = HISeries()
    private var selectedMonthRadiationSeries = HISeries()
    private var selectedDayEarnings = HISeries()
    private var selectedWeekEarnings = HISeries()
    private var selectedMonthEarnings = HISeries()
    /**
     * Integer production totals, filled unconditionally by the compute methods.
     */
    private var selectedWeekTotalProduction = 0
    private var selectedMonthTotalProduction = 0
    private var selectedDayTotalProduction = 0
    /**
     * Earnings totals, updated only when the device has a kwhCost; otherwise they keep their
     * previous value.
     */
    private var selectedWeekTotalEarning = 0.0
    private var selectedMonthTotalEarning = 0.0
    private var selectedDayTotalEarning = 0.0


    /**
     * Resets referenceDate to now and recomputes the loaded ranges. Arrow clicks depend on this,
     * because isOutOfDayPeriod and isOutOfMonthPeriod read the lateinit periods it sets.
     */
    override fun init(cm: ChartMode) {
        chartMode = cm
        referenceDate = Calendar.getInstance().time
        computeDayPeriod()
        computePeriods()
    }

    /**
     * Only a successful device result is kept; errors and loading states are ignored and, unlike
     * the measure handlers, display nothing.
     */
    override fun handleDeviceDataChange(device: Resource<Device>) {
        when (device.status) {
            Status.SUCCESS -> {
                device.data?.let { lastDeviceReceived = it }
            }
            else -> {
            }
        }
    }

    /**
     * Only stored; the week and month charts are rebuilt when the daily radiation list arrives
     * next.
     */
    override fun handleProductionMeasureListDataChange(measureList: Resource<MeasureList>) {
        when (measureList.status) {
            Status.SUCCESS -> {
                measureList.data?.let {
                    lastProductionMeasureListReceived = it
                }
            }
            Status.ERROR -> {
                measureList.message?.let { graphicsView.displayError(it) }
            }
            Status.LOADING, Status.PARAMS_NOT_READY -> {

            }
        }
    }

    /**
     * The loaded day range is reset around referenceDate before the series are rebuilt.
     * updateChart then shows whichever view the current step selects, which may not be the day
     * view.
     */
    override fun handleRadiationByHourMeasureListDataChange(measureList: Resource<MeasureList>) {
        when (measureList.status) {
            Status.SUCCESS -> {
                measureList.data?.let {
                    lastRadiationByHourMeasureListReceived = it
                    computeDayPeriod()
                    computeYesterdayMeasure()
                    updateChart()
                }
            }
            Status.ERROR -> {
                measureList.message?.let { graphicsView.displayError(it) }
            }
            Status.LOADING, Status.PARAMS_NOT_READY -> {

            }
        }
    }

    /**
     * Same as the hourly handler, for the week and month ranges and series built from the daily
     * lists.
     */
    override fun handleRadiationMeasureListDataChange(measureList: Resource<MeasureList>) {
        when (measureList.status) {
            Status.SUCCESS -> {
                measureList.data?.let {
                    lastRadiationMeasureListReceived = it
                    computePeriods()
                    computeMonthAndWeekMeasure()
                    updateChart()
                }
            }
            Status.ERROR -> {
                measureList.message?.let { graphicsView.displayError(it) }
            }
            Status.LOADING, Status.PARAMS_NOT_READY -> {

            }
        }
    }

    /**
     * Only stored; the day series are rebuilt when the hourly radiation list arrives.
     */
    override fun handleProductionByHourMeasureListDataChange(measureList: Resource<MeasureList>) {
        when (measureList.status) {
            Status.SUCCESS -> {
                measureList.data?.let {
                    lastProductionByHourMeasureListReceived = it
                }
            }
            Status.ERROR -> {
                measureList.message?.let { graphicsView.displayError(it) }
            }
            Status.LOADING, Status.PARAMS_NOT_READY -> {

            }
        }
    }

    private fun computePeriods() {
        selectedWeekPeriod = InstallationViewModel.getWeekPeriodAroundDate(referenceDate)
        selectedMonthPeriod = InstallationViewModel.getMonthPeriodAroundDate(referenceDate)
    }

    private fun computeDayPeriod() {
        selectedDayPeriod = InstallationViewModel.getDayPeriodAroundDate(referenceDate)
    }

    /**
     * Rebuilds only the data the current step needs; steps 7 and 30 both rebuild week and month
     * together, because both come from the same daily lists.
     */
    private fun computeMeasure() {
        when (periodStepValueInDays) {
            1 -> {
                computeYesterdayMeasure()
            }
            7 -> {
                computeMonthAndWeekMeasure()
            }
            30 -> {
                computeMonthAndWeekMeasure()
            }
        }
    }

    /**
     * The local selectedDayPeriod shadows the field, so the series follow referenceDate while the
     * loaded-range field stays unchanged.
     */
    private fun computeYesterdayMeasure() {
        val selectedDayPeriod = InstallationViewModel.getDayPeriodAroundDate(referenceDate)

        // Day production
        selectedDayProductionSeries = HISeries().apply {
            tooltip = HITooltip().apply {
                dateTimeLabelFormats = HIDateTimeLabelFormats().apply {
                    hour = "%d/%m, %H:%M"
                }
                pointFormat = "{series.name}: {point.y:.0f}"
            }

            // With a null peakPower, data is never assigned and the day production series stays
            // empty.
            lastDeviceReceived.peakPower?.let {
                data = lastProductionByHourMeasureListReceived.getProductionMeasureListInPeriod(
                    InstallationViewModel.STEP_HOUR,
                    selectedDayPeriod,
                    peak = it.toDouble()
                )
            }
        }

        // Day total production
        selectedDayTotalProduction = lastProductionByHourMeasureListReceived.getTotalProductionInPeriod(selectedDayPeriod)

        // Day total earnings
        lastDeviceReceived.kwhCost?.let {
            // With a null kwhCost this is skipped and the total from an earlier computation stays.
            selectedDayTotalEarning = lastProductionByHourMeasureListReceived.getTotalEarningInPeriod(
                selectedDayPeriod,
                kwhCost = it.toDouble()
            )
        }

        // Day radiation
        selectedDayRadiationSeries = HISeries().apply {
            tooltip = HITooltip().apply {
                dateTimeLabelFormats = HIDateTimeLabelFormats().apply {
                    hour = "%d/%m, %H:%M"
                }
                pointFormat = "{series.name}: {point.y:.0f}"
            }
            // Radiation does not depend on the device, so it is filled even when peakPower or
            // kwhCost is missing.
            data = lastRadiationByHourMeasureListReceived.getRadiationMeasureListInPeriod(
                selectedDayPeriod,
                InstallationViewModel.STEP_HOUR
            )
        }

        // Day earnings
        selectedDayEarnings =  HISeries().apply {
            tooltip = HITooltip().apply {
                dateTimeLabelFormats = HIDateTimeLabelFormats().apply {
                    hour = "%d/%m, %H:%M"
                }
                pointFormat = "{series.name}: {point.y:.0f}"
            }

            // With a null kwhCost the earnings series has no data.
            lastDeviceReceived.kwhCost?.let {
                data = lastProductionByHourMeasureListReceived.getEarningMeasureListInPeriod(
                    InstallationViewModel.STEP_HOUR,
                    selectedDayPeriod,
                    kwhCost = it.toDouble()
                )
            }
        }
    }

    /**
     * Both periods are computed around referenceDate locally, leaving the loaded-range fields
     * untouched.
     */
    private fun computeMonthAndWeekMeasure() {
        val selectedWeekPeriod = InstallationViewModel.getWeekPeriodAroundDate(referenceDate)
        val selectedMonthPeriod = InstallationViewModel.getMonthPeriodAroundDate(referenceDate)

        // Week production
        selectedWeekProductionSeries = HISeries().apply {
            tooltip = HITooltip().apply {
                dateTimeLabelFormats = HIDateTimeLabelFormats().apply {
                    hour = "%d/%m, %H:%M"
                }
                pointFormat = "{series.name}: {point.y:.0f}"
            }

            lastDeviceReceived.peakPower?.let {
                data = lastProductionMeasureListReceived.getProductionMeasureListInPeriod(
                    InstallationViewModel.STEP_DAY,
                    selectedWeekPeriod,
                    peak = it.toDouble()
                )
            }
        }

        // Month production
        selectedMonthProductionSeries = HISeries().apply {
            tooltip = HITooltip().apply {
                dateTimeLabelFormats = HIDateTimeLabelFormats().apply {
                    hour = "%d/%m, %H:%M"
                }
                pointFormat = "{series.name}: {point.y:.0f}"
            }

            lastDeviceReceived.peakPower?.let {
                data = lastProductionMeasureListReceived.getProductionMeasureListInPeriod(
                    InstallationViewModel.STEP_DAY,
                    selectedMonthPeriod,
                    peak = it.toDouble()
                )
            }
        }

        // Week radiation
        selectedWeekRadiationSeries = HISeries().apply {
            tooltip = HITooltip().apply {
                dateTimeLabelFormats = HIDateTimeLabelFormats().apply {
                    hour = "%d/%m, %H:%M"
                }
                pointFormat = "{series.name}: {point.y:.0f}"
            }
            data = lastRadiationMeasureListReceived.getRadiationMeasureListInPeriod(
                selectedWeekPeriod,
                InstallationViewModel.STEP_DAY
            )
        }

        // Month radiation
        selectedMonthRadiationSeries = HISeries().apply {
            tooltip = HITooltip().apply {
                dateTimeLabelFormats = HIDateTimeLabelFormats().apply {
                    hour = "%d/%m, %H:%M"
                }
                pointFormat = "{series.name}: {point.y:.0f}"
            }
            data = lastRadiationMeasureListReceived.getRadiationMeasureListInPeriod(
                selectedMonthPeriod,
                InstallationViewModel.STEP_DAY
            )
        }

        // Week earnings
        selectedWeekEarnings = HISeries().apply {
            // The week and month earnings series start without data; the kwhCost block below fills
            // them, so with no cost they stay empty.
            tooltip = HITooltip().apply {
                dateTimeLabelFormats = HIDateTimeLabelFormats().apply {
                    hour = "%d/%m, %H:%M"
                }
                pointFormat = "{series.name}: {point.y:.0f}"
            }
        }

        // Month earnings
        selectedMonthEarnings = HISeries().apply {
            tooltip = HITooltip().apply {
                dateTimeLabelFormats = HIDateTimeLabelFormats().apply {
                    hour = "%d/%m, %H:%M"
                }
                pointFormat = "{series.name}: {point.y:.0f}"
            }
        }

        // A single kwhCost check fills both earnings series and both earnings totals.
        lastDeviceReceived.kwhCost?.let {
            selectedWeekEarnings.data = lastProductionMeasureListReceived.getEarningMeasureListInPeriod(
                InstallationViewModel.STEP_DAY,
                selectedWeekPeriod,
                kwhCost = it.toDouble()
            )

            selectedMonthEarnings.data = lastProductionMeasureListReceived.getEarningMeasureListInPeriod(
                InstallationViewModel.STEP_DAY,
                selectedMonthPeriod,
                kwhCost = it.toDouble()
            )

            selectedMonthTotalEarning = lastProductionMeasureListReceived.getTotalEarningInPeriod(
                selectedMonthPeriod,
                kwhCost = it.toDouble()
            )

            selectedWeekTotalEarning = lastProductionMeasureListReceived.getTotalEarningInPeriod(
                selectedWeekPeriod,
                kwhCost = it.toDouble()
            )
        }

        // Production totals do not depend on the device, so they are always recomputed.
        selectedMonthTotalProduction = lastProductionMeasureListReceived.getTotalProductionInPeriod(selectedMonthPeriod)
        selectedWeekTotalProduction = lastProductionMeasureListReceived.getTotalProductionInPeriod(selectedWeekPeriod)
    }

    /**
     * Moves back by the step, for example 15 March with step 7 gives 8 March, then either reloads
     * or recomputes from the cache.
     */
    override fun onLeftArrowButtonClick() {
        val calendar = Calendar.getInstance().apply {
            time = referenceDate
            add(Calendar.DAY_OF_YEAR, -periodStepValueInDays)
        }
        referenceDate = calendar.time
        reloadDataIfNeeded()
    }

    /**
     * Step 7 checks the new week against the loaded month range, not a week range, since week data
     * is taken from the daily list loaded for the month. Unknown steps return false, which leads
     * to a no-op recompute.
     */
    private fun isNewPeriodOutOfCurrentRange(referenceDate: Date): Boolean {
        return when (periodStepValueInDays) {
            1 -> {
                val yesterdayPeriod = InstallationViewModel.getDayPeriodAroundDate(referenceDate)
                isOutOfDayPeriod(yesterdayPeriod)
            }
            7 -> {
                val lastWeekPeriod = InstallationViewModel.getWeekPeriodAroundDate(referenceDate)
                isOutOfMonthPeriod(lastWeekPeriod)
            }
            30 -> {
                val lastMonthPeriod = InstallationViewModel.getMonthPeriodAroundDate(referenceDate)
                isOutOfMonthPeriod(lastMonthPeriod)
            }
            else -> false
        }
    }

    /**
     * True unless the given period lies fully inside the loaded month range, endpoints included,
     * since before and after are strict. A period that sticks out on either side counts as out.
     */
    private fun isOutOfMonthPeriod(monthPeriod: Period): Boolean {
        return monthPeriod.startDate.before(selectedMonthPeriod.startDate)
            || monthPeriod.startDate.after(selectedMonthPeriod.endDate)
            || monthPeriod.endDate.before(selectedMonthPeriod.startDate)
            || monthPeriod.endDate.after(selectedMonthPeriod.endDate)
    }

    /**
     * The same containment test, against the loaded day range.
     */
    private fun isOutOfDayPeriod(dayPeriod: Period): Boolean {
        return dayPeriod.startDate.before(selectedDayPeriod.startDate)
            || dayPeriod.startDate.after(selectedDayPeriod.endDate)
            || dayPeriod.endDate.before(selectedDayPeriod.startDate)
            || dayPeriod.endDate.after(selectedDayPeriod.endDate)
    }

    /**
     * Compares against the current instant, so a later time on today counts as future.
     */
    private fun isDateInFuture(date: Date): Boolean {
        val today = Calendar.getInstance()
        return date.after(today.time)
    }

    /**
     * A step that lands in the future snaps to now when the reference is not today. For example,
     * reference the 28th, today the 30th and step 7 give now. If the reference is already today,
     * the click does nothing.
     */
    override fun onRightArrowButtonClick() {
        val calendar = Calendar.getInstance().apply {
            time = referenceDate
            add(Calendar.DAY_OF_YEAR, periodStepValueInDays)
        }

        if (isDateInFuture(calendar.time) && !isReferenceDateToday()) {
            referenceDate = Calendar.getInstance().time
            reloadDataIfNeeded()
            return
        }

        if (isDateInFuture(calendar.time)) {
            return
        }

        referenceDate = calendar.time
        reloadDataIfNeeded()
    }

    /**
     * Compares only the year and day of year, ignoring the time of day.
     */
    private fun isReferenceDateToday(): Boolean {
        val reference = Calendar.getInstance().apply { time = referenceDate }
        val today = Calendar.getInstance()
        return reference.get(Calendar.YEAR) == today.get(Calendar.YEAR)
            && reference.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * On a reload, the view fetches data for referenceDate and the handlers above recompute and
     * redraw when it arrives. Otherwise the cached lists are recomputed and drawn at once.
     */
    private fun reloadDataIfNeeded() {
        if (isNewPeriodOutOfCurrentRange(referenceDate)) {
            when (periodStepValueInDays) {
                1 -> {
                    graphicsView.onNeedToReloadDayData(referenceDate)
                }
                7 -> {
                    // Week data is reloaded through the month request, matching the check in
                    // isNewPeriodOutOfCurrentRange.
                    graphicsView.onNeedToReloadMonthData(referenceDate)
                }
                30 -> {
                    graphicsView.onNeedToReloadMonthData(referenceDate)
                }
            }
        } else {
            computeMeasure()
            updateChart()
        }
    }

    /**
     * Pushes the cached series without recomputing them.
     */
    private fun updateChart() {
        when (periodStepValueInDays) {
            1 -> updateDayChart()
            7 -> updateWeekChart()
            30 -> updateMonthChart()
        }
    }

    /**
     * Only switches the mode; the earnings series drawn are the ones already computed.
     */
    override fun onCurrencyButtonClick() {
        chartMode = ChartMode.EARNINGS
        updateChart()
    }

    override fun onBoldButtonClick() {
        chartMode = ChartMode.PRODUCTION
        updateChart()
    }

    /**
     * Changes the step and draws the cached day series without recomputing or reloading. Those
     * series are the ones from the last day computation, which may have used an earlier
     * referenceDate.
     */
    override fun onDayButtonClick() {
        if (periodStepValueInDays == 1)
            return

        this.periodStepValueInDays = 1
        updateDayChart()
    }

    /**
     * The displayed period is recomputed from referenceDate even though the series come from the
     * cache. Radiation is added as a second series only when the user preference is on.
     */
    private fun updateDayChart() {
        val period = InstallationViewModel.getDayPeriodAroundDate(referenceDate)
        graphicsView.displayPeriod(period)
        when (chartMode) {
            ChartMode.PRODUCTION -> {
                val series = ArrayList<HISeries>()
                series.add(selectedDayProductionSeries)
                if (userPreferences.displayRadiation.toBoolean()) {
                    series.add(selectedDayRadiationSeries)
                }
                graphicsView.displayProductionChart(series)
                graphicsView.displayTotalProduction(selectedDayTotalProduction)
            }
            ChartMode.EARNINGS -> {
                val series = ArrayList<HISeries>()
                series.add(selectedDayEarnings)
                graphicsView.displayIncomeChart(series)
                graphicsView.displayTotalEarnings(selectedDayTotalEarning, getCurrency())
            }
        }
    }

    /**
     * Falls back to "€" when the user has no currency set.
     */
    private fun getCurrency(): String {
        return userPreferences.currency ?: "€"
    }

    /**
     * Like the day button, this only redraws the cached week data.
     */
    override fun onWeekButtonClick() {
        if (periodStepValueInDays == 7) {
            return
        }

        this.periodStepValueInDays = 7
        updateWeekChart()
    }

    /**
     * Mirrors updateDayChart with the week series and totals.
     */
    private fun updateWeekChart() {
        val period = InstallationViewModel.getWeekPeriodAroundDate(referenceDate)
        graphicsView.displayPeriod(period)
        when (chartMode) {
            ChartMode.PRODUCTION -> {
                val series = ArrayList<HISeries>()
                series.add(selectedWeekProductionSeries)
                if (userPreferences.displayRadiation.toBoolean()) {
                    series.add(selectedWeekRadiationSeries)
                }
                graphicsView.displayProductionChart(series)
                graphicsView.displayTotalProduction(selectedWeekTotalProduction)
            }
            ChartMode.EARNINGS -> {
                val series = ArrayList<HISeries>()
                series.add(selectedWeekEarnings)
                graphicsView.displayIncomeChart(series)
                graphicsView.displayTotalEarnings(selectedWeekTotalEarning, getCurrency())
            }
        }
    }

    /**
     * Only redraws the cached month data, without recomputing.
     */
    override fun onMonthButtonClick() {
        if (periodStepValueInDays == 30) {
            return
        }

        this.periodStepValueInDays = 30
        updateMonthChart()
    }

    /**
     * Mirrors updateDayChart with the month series and totals.
     */
    private fun updateMonthChart() {
        val period = InstallationViewModel.getMonthPeriodAroundDate(referenceDate)
        graphicsView.displayPeriod(period)
        when (chartMode) {
            ChartMode.PRODUCTION -> {
                val series = ArrayList<HISeries>()
                series.add(selectedMonthProductionSeries)
                if (userPreferences.displayRadiation.toBoolean()) {
                    series.add(selectedMonthRadiationSeries)
                }
                graphicsView.displayProductionChart(series)
                graphicsView.displayTotalProduction(selectedMonthTotalProduction)
            }
            ChartMode.EARNINGS -> {
                val series = ArrayList<HISeries>()
                series.add(selectedMonthEarnings)
                graphicsView.displayIncomeChart(series)
                graphicsView.displayTotalEarnings(selectedMonthTotalEarning, getCurrency())
            }
        }
    }
}
