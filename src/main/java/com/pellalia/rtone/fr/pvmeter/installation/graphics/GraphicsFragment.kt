/*
 * Shows a device's production and radiation, or its earnings, as a line chart that a presenter
 * drives through the IGraphicsView callbacks. onActivityCreated reads the login parameters and
 * user preferences from the activity intent and builds the GraphicsPresenter. It then subscribes
 * to the activity's InstallationViewModel, forwarding each LiveData resource to the presenter, and
 * runs initView to request the first data. The presenter answers by calling the display methods,
 * which rebuild the chart options and reload hc. Period and arrow buttons go to the presenter,
 * which may call onNeedToReloadDayData or onNeedToReloadMonthData to fetch another range. While a
 * request runs, animateAlpha hides the chart behind an overlay, and showChart restores it.
 */
package com.pellalia.rtone.fr.pvmeter.installation.graphics

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.CompoundButton
import android.widget.RadioGroup
import android.widget.ToggleButton
import com.highsoft.highcharts.Common.HIChartsClasses.HIChart
import com.highsoft.highcharts.Common.HIChartsClasses.HICredits
import com.highsoft.highcharts.Common.HIChartsClasses.HIExporting
import com.highsoft.highcharts.Common.HIChartsClasses.HILegend
import com.highsoft.highcharts.Common.HIChartsClasses.HIOptions
import com.highsoft.highcharts.Common.HIChartsClasses.HISeries
import com.highsoft.highcharts.Common.HIChartsClasses.HITitle
import com.highsoft.highcharts.Common.HIChartsClasses.HIXAxis
import com.highsoft.highcharts.Common.HIChartsClasses.HIYAxis
import com.highsoft.highcharts.Common.HIColor
import com.pellalia.rtone.fr.pvmeter.PvMeterNavigator
import com.pellalia.rtone.fr.pvmeter.R
import com.pellalia.rtone.fr.pvmeter.installation.IRefreshable
import com.pellalia.rtone.fr.pvmeter.installation.InstallationViewModel
import com.pellalia.rtone.fr.pvmeter.model.ChartMode
import com.pellalia.rtone.fr.pvmeter.model.Period
import com.pellalia.rtone.fr.pvmeter.model.UserLoginParameters
import com.pellalia.rtone.fr.pvmeter.model.UserPreferences
import kotlinx.android.synthetic.main.fragment_graphic.*
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

/**
 * Acts both as the view the presenter draws on and as an IRefreshable that the installation screen
 * can ask to reload.
 */
class GraphicsFragment : Fragment(), IRefreshable, IGraphicsView {

    private lateinit var installationViewModel    : InstallationViewModel
    private lateinit var graphicsPresenter        : IGraphicsPresenter
    private lateinit var chartOptions             : HIOptions
    private lateinit var userPreferences          : UserPreferences
    private lateinit var userLoginParameters      : UserLoginParameters
    /**
     * Holds the selected tab's length in days: 1 for day, 7 for week and 30 for month, set by the
     * button listeners in initView. It starts at 1 because initView checks the day button first.
     */
    private var selectedTab = 1

    companion object {
        fun newInstance() = GraphicsFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_graphic, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Keeps this fragment object across activity recreation, so its fields survive. This
        // method still runs again and reassigns them.
        retainInstance = true

        // The checked button is disabled so tapping it again cannot uncheck it, and isSelected
        // mirrors the check state for styling. The cast requires every child of the group to be a
        // ToggleButton.
        toggleGroup.setOnCheckedChangeListener { group, checkedId ->
            for (i in 0 until group.childCount) {
                val child = group.getChildAt(i) as ToggleButton
                child.isEnabled = (child.id != checkedId)
                child.isSelected = (child.id == checkedId)
            }
        }

        // At this lifecycle point the activity exists, so the non-null assertion holds.
        val intent = activity!!.intent
        // Both extras must be present. Otherwise graphicsPresenter and userLoginParameters stay
        // uninitialised, and the observers and initView below would throw when they touch them.
        if (intent.hasExtra(PvMeterNavigator.EXTRA_USER_LOGIN_PARAMS) && intent.hasExtra(PvMeterNavigator.EXTRA_USER_PREFERENCES)) {
            userLoginParameters = intent.getParcelableExtra(PvMeterNavigator.EXTRA_USER_LOGIN_PARAMS)
            userPreferences = intent.getParcelableExtra(PvMeterNavigator.EXTRA_USER_PREFERENCES)
            graphicsPresenter = GraphicsPresenter(this, userPreferences)
        }

        activity?.let {
            // Scoping to the activity returns the same view model instance to everything that
            // requests it from this activity, so the LiveData here is shared.
            installationViewModel = ViewModelProviders.of(it).get(InstallationViewModel::class.java)

            // With this fragment as lifecycle owner, callbacks arrive only while it is started. A
            // value already held is delivered on start. The !! requires that no null resource is
            // ever posted.
            installationViewModel.device.observe(this, Observer { resource ->
                graphicsPresenter.handleDeviceDataChange(resource!!)
            })

            installationViewModel.productionMeasureList.observe(this, Observer {
                resource -> graphicsPresenter.handleProductionMeasureListDataChange(resource!!)
            })

            installationViewModel.productionByHourMeasureList.observe(this, Observer {
                resource -> graphicsPresenter.handleProductionByHourMeasureListDataChange(resource!!)
            })

            installationViewModel.radiationMeasureList.observe(this, Observer {
                resource -> graphicsPresenter.handleRadiationMeasureListDataChange(resource!!)
            })

            installationViewModel.radiationByHourMeasureList.observe(this, Observer {
                resource -> graphicsPresenter.handleRadiationByHourMeasureListDataChange(resource!!)
            })

            // Runs after the observers are registered, so the measures it requests reach the
            // presenter through them.
            initView()
        }
    }

    /************************ Interface *************************/

    override fun displayProductionChart(productionAndRadiationHISeries: ArrayList<HISeries>) {
        initChart(ChartMode.PRODUCTION)
        showChart()

        activity?.let {
            // getColor returns ARGB, and the mask drops the alpha byte. For example, 0xFF2196F3
            // becomes "2196F3", the six-digit hex that HIColor.initWithHexValue takes.
            val bubbleProductionColor = String.format("%06X", 0xFFFFFF and ContextCompat.getColor(it, R.color.light_blue))
            val bubbleRadiationColor  = String.format("%06X", 0xFFFFFF and ContextCompat.getColor(it, R.color.light_orange))

            // Series 0 is production and must exist, because an empty list throws here. Series 1,
            // radiation, is styled only when the presenter supplies it.
            productionAndRadiationHISeries[0].name = resources.getString(R.string.bubble_production_title)
            productionAndRadiationHISeries[0].color = HIColor.initWithHexValue(bubbleProductionColor)

            if (productionAndRadiationHISeries.size >= 2) {
                productionAndRadiationHISeries[1].name = resources.getString(R.string.bubble_radiation_title)
                productionAndRadiationHISeries[1].color = HIColor.initWithHexValue(bubbleRadiationColor)
            }
        }

        // initChart already set options without series, so the series are attached here and reload
        // is needed to redraw with them.
        chartOptions.series = productionAndRadiationHISeries
        hc.options = chartOptions
        hc.reload()
    }

    /**
     * Same flow as displayProductionChart, but with one series and the single y axis from
     * initChartEarningsMode.
     */
    override fun displayIncomeChart(incomeHISeries: ArrayList<HISeries>) {
        initChart(ChartMode.EARNINGS)
        showChart()

        activity?.let {
            val bubbleColor = String.format("%06X", 0xFFFFFF and ContextCompat.getColor(it, R.color.light_blue))
            incomeHISeries[0].name = resources.getString(R.string.bubble_earnings_title)
            incomeHISeries[0].color = HIColor.initWithHexValue(bubbleColor)
        }

        chartOptions.series = incomeHISeries
        hc.options = chartOptions
        hc.reload()
    }

    override fun displayTotalProduction(totalProduction: Int) {
        total_label_value.visibility = View.VISIBLE
        total_label.visibility = View.VISIBLE
        // Produces the integer followed by the kwh_unit string, for example "1234" plus that unit.
        total_label_value.text = String.format("%d %s", totalProduction, resources.getString(R.string.kwh_unit))
    }

    override fun displayTotalEarnings(totalEarning: Double, currency: String) {
        total_label_value.visibility = View.VISIBLE
        total_label.visibility = View.VISIBLE
        // "%.2f" follows the default locale, so 12.5 shows as "12.50" or "12,50" before the
        // currency text the presenter passes.
        total_label_value.text = String.format("%.2f %s", totalEarning, currency)
    }

    override fun displayPeriod(period: Period) {
        period_label.visibility = View.VISIBLE
        // The period renders its own bounds joined by the localised separator word.
        period_label.text = period.formatToDisplay(resources.getString(R.string.period_separator_word))
    }

    override fun displayError(message: String) {
        activity?.let {
            // Hides the chart behind the overlay. It stays hidden until a later display chart call
            // runs showChart.
            animateAlpha()
            val dialog = AlertDialog.Builder(it)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { _, _ -> /* Nothing to do, just hide message */ }
                .create()

            dialog.show()
        }
    }

    /**
     * Called by the presenter when navigation needs a month it does not hold. Requests the month
     * around date with a daily step, and does nothing unless the device and its id are loaded.
     * Results return through the observed view model lists.
     */
    override fun onNeedToReloadMonthData(date: Date) {
        val device = installationViewModel.device.value
        if (device != null && device.data != null) {
            device.data?.let {
                it.idDevice?.let {
                    animateAlpha()
                    installationViewModel.refreshProductionMeasures(
                        userLoginParameters = userLoginParameters,
                        deviceId = it.toInt(),
                        period = InstallationViewModel.getMonthPeriodAroundDate(date),
                        stepToUse = InstallationViewModel.STEP_DAY,
                        needRadiation = true,
                        fromInstallationScreen = false
                    )
                }
            }
        }
    }

    /**
     * Day counterpart of onNeedToReloadMonthData: requests the day around date with an hourly
     * step, under the same device and id guard.
     */
    override fun onNeedToReloadDayData(date: Date) {
        val device = installationViewModel.device.value
        if (device != null && device.data != null) {
            device.data?.let {
                it.idDevice?.let {
                    animateAlpha()
                    installationViewModel.refreshProductionMeasures(
                        userLoginParameters = userLoginParameters,
                        deviceId = it.toInt(),
                        period = InstallationViewModel.getDayPeriodAroundDate(date),
                        stepToUse = InstallationViewModel.STEP_HOUR,
                        needRadiation = true,
                        fromInstallationScreen = false
                    )
                }
            }
        }
    }

    /************************ PRIVATE METHODS *************************/

    private fun displayEarningMode() {
        // Marks the currency icon as selected and the bolt icon as not, the reverse of
        // displayProductionMode.
        currency_icon.setImageResource(R.drawable.euro_icon_selected)
        bold_icon.setImageResource(R.drawable.bolt_icon)
    }

    private fun displayProductionMode() {
        bold_icon.setImageResource(R.drawable.bold_icon_selected)
        currency_icon.setImageResource(R.drawable.euro_icon)
    }

    /**
     * Inverse of animateAlpha: shows the chart and its card and removes the loading overlay.
     */
    private fun showChart() {
        hc.visibility = View.VISIBLE
        chart_card.visibility = View.VISIBLE
        chart_overlay.visibility = View.GONE
        chart_overlay_card.visibility = View.GONE
    }

    /**
     * Swaps the chart for the overlay and plays the overlay animation until the next showChart.
     */
    private fun animateAlpha() {
        activity?.let {
            chart_overlay_card.visibility = View.VISIBLE
            chart_overlay.visibility = View.VISIBLE
            val animationFadeOut = AnimationUtils.loadAnimation(it, R.anim.swing_up_right_revert_alpha)
            chart_overlay.startAnimation(animationFadeOut)
            hc.visibility = View.GONE
            chart_card.visibility = View.GONE
        }
    }

    /**
     * Builds a fresh HIOptions on every call, so no series or axes carry over between modes.
     * Credits, exporting, title text and legend are switched off. The datetime x axis reads point
     * x values as timestamps. The mode-specific y axes are set before the chart type is assigned.
     */
    private fun initChart(chartMode: ChartMode) {
        chartOptions = HIOptions()
        chartOptions.credits = HICredits()
        chartOptions.credits.enabled = false
        chartOptions.exporting = HIExporting()
        chartOptions.exporting.enabled = false
        chartOptions.title = HITitle()
        chartOptions.title.text = ""
        chartOptions.legend = HILegend()
        chartOptions.legend.enabled = false

        val xAxisTitle = HITitle()
        xAxisTitle.text = ""
        val xAxis = HIXAxis()
        xAxis.type = "datetime"
        xAxis.title = xAxisTitle
        chartOptions.xAxis = arrayListOf(xAxis)

        when (chartMode) {
            ChartMode.PRODUCTION -> initChartProductionMode()
            ChartMode.EARNINGS   -> initChartEarningsMode()
        }

        val chart = HIChart()
        chart.type = "line"
        chartOptions.chart = chart
        hc.options = chartOptions
    }

    /**
     * Two linear y axes with floor 0, so neither scale goes below zero. This gives the production
     * and radiation series room for separate scales.
     */
    private fun initChartProductionMode() {
        val yAxisTitle = HITitle()
        yAxisTitle.text = ""
        val yAxis = HIYAxis()
        yAxis.type = "linear"
        yAxis.title = yAxisTitle
        yAxis.floor = 0

        val yAxisTitle2 = HITitle()
        yAxisTitle2.text = ""
        val yAxis2 = HIYAxis()
        yAxis2.type = "linear"
        yAxis2.title = yAxisTitle2
        yAxis2.floor = 0

        chartOptions.yAxis = arrayListOf(yAxis, yAxis2)
        hc.options = chartOptions
    }

    /**
     * Earnings use a single linear y axis floored at 0.
     */
    private fun initChartEarningsMode() {
        val yAxisTitle = HITitle()
        yAxisTitle.text = ""
        val yAxis = HIYAxis()
        yAxis.type = "linear"
        yAxis.title = yAxisTitle
        yAxis.floor = 0

        chartOptions.yAxis = arrayListOf(yAxis)
        hc.options = chartOptions
    }

    /************************ INTERFACE REFRESHABLE *************************/

    override fun refresh() {
        // Returns the screen to production mode and resets the presenter before new data arrives.
        // The tab buttons are left as they are.
        animateAlpha()
        displayProductionMode()
        graphicsPresenter.init(ChartMode.PRODUCTION)

        if (installationViewModel.device.value?.data?.kwhCost == null) {
            // Hide the currency icon when no kWh cost is known
            currency_icon.visibility = View.INVISIBLE
        }

        // Gives the current device to the presenter again, then uses refreshProductionMeasures,
        // where initView uses loadProductionMeasures, to request both today hourly and this month
        // daily. Nothing is requested when the device or its id is not yet loaded.
        val device = installationViewModel.device.value
        if (device != null) {
            graphicsPresenter.handleDeviceDataChange(device)
            device.data?.let { data ->
                data.idDevice?.let {
                    installationViewModel.refreshProductionMeasures(
                        userLoginParameters = userLoginParameters,
                        deviceId = it.toInt(),
                        period = InstallationViewModel.getDayPeriodAroundDate(Calendar.getInstance().time),
                        stepToUse = InstallationViewModel.STEP_HOUR,
                        needRadiation = true,
                        fromInstallationScreen = false
                    )

                    installationViewModel.refreshProductionMeasures(
                        userLoginParameters = userLoginParameters,
                        deviceId = it.toInt(),
                        period = InstallationViewModel.getMonthPeriodAroundDate(Calendar.getInstance().time),
                        stepToUse = InstallationViewModel.STEP_DAY,
                        needRadiation = true,
                        fromInstallationScreen = false
                    )
                }
            }
        }
    }

    /**
     * Sets up the controls and starts the first loads. It must run after the presenter and
     * observers are set up in onActivityCreated.
     */
    private fun initView() {
        animateAlpha()
        displayProductionMode()
        // Fixes the ranges the arrows compare against before any arrow click, as refresh() does.
        graphicsPresenter.init(ChartMode.PRODUCTION)
        // Presets the day button to the state the toggleGroup listener would give a checked
        // button, because that listener fires only on later changes.
        btn_day.isChecked = true
        btn_day.isSelected = true
        btn_day.isEnabled = false

        // Each listener checks its button in the parent RadioGroup, so the group's listener
        // updates the enabled and selected states. It then tells the presenter and records the day
        // count in selectedTab. The new checked-state argument is ignored.
        val onDayCheckedChange by lazy {
            CompoundButton.OnCheckedChangeListener { buttonView, _ ->
                (buttonView.parent as RadioGroup).check(buttonView.id)
                graphicsPresenter.onDayButtonClick()
                selectedTab = 1
            }
        }

        val onWeekCheckedChange by lazy {
            CompoundButton.OnCheckedChangeListener { buttonView, _ ->
                (buttonView.parent as RadioGroup).check(buttonView.id)
                graphicsPresenter.onWeekButtonClick()
                selectedTab = 7
            }
        }

        val onMonthCheckedChange by lazy {
            CompoundButton.OnCheckedChangeListener { buttonView, _ ->
                (buttonView.parent as RadioGroup).check(buttonView.id)
                graphicsPresenter.onMonthButtonClick()
                selectedTab = 30
            }
        }

        btn_day.setOnCheckedChangeListener(onDayCheckedChange)
        btn_week.setOnCheckedChangeListener(onWeekCheckedChange)
        btn_month.setOnCheckedChangeListener(onMonthCheckedChange)

        // The arrows move the shown period through the presenter. The presenter may call
        // onNeedToReloadDayData or onNeedToReloadMonthData when the range is not loaded.
        minus.setOnClickListener { graphicsPresenter.onLeftArrowButtonClick() }
        plus.setOnClickListener { graphicsPresenter.onRightArrowButtonClick() }
        // Icons switch immediately. The presenter then redraws in the chosen mode through
        // displayProductionChart or displayIncomeChart.
        bold_icon.setOnClickListener {
            displayProductionMode()
            graphicsPresenter.onBoldButtonClick()
        }
        currency_icon.setOnClickListener {
            displayEarningMode()
            graphicsPresenter.onCurrencyButtonClick()
        }

        // If the device is already known, the presenter receives it before any measures, and then
        // today hourly and this month daily are requested. If it is not yet known, nothing is
        // loaded here, and the device observer only passes the device on when it arrives.
        val device = installationViewModel.device.value
        if (device != null) {
            graphicsPresenter.handleDeviceDataChange(device)

            if (installationViewModel.device.value?.data?.kwhCost == null) {
                // Hide the currency icon when no kWh cost is known
                currency_icon.visibility = View.INVISIBLE
            }

            device.data?.let { data ->

                data.idDevice?.let {

                    // Both periods are computed from the current time, one around today and one
                    // around the current month.
                    val dayPeriod = InstallationViewModel.getDayPeriodAroundDate(Calendar.getInstance().time)
                    val monthPeriod = InstallationViewModel.getMonthPeriodAroundDate(Calendar.getInstance().time)

                    installationViewModel.loadProductionMeasures(
                        userLoginParameters = userLoginParameters,
                        deviceId = it.toInt(),
                        period = dayPeriod,
                        stepToUse = InstallationViewModel.STEP_HOUR,
                        needRadiation = true,
                        fromInstallationScreen = false)

                    installationViewModel.loadProductionMeasures(
                        userLoginParameters = userLoginParameters,
                        deviceId = it.toInt(),
                        period = monthPeriod,
                        stepToUse = InstallationViewModel.STEP_DAY,
                        needRadiation = true,
                        fromInstallationScreen = false)
                }
            }
        }
    }
}
