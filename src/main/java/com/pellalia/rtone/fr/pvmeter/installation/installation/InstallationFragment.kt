/*
 * Shows an installation dashboard made of four cards: installation state, seven-day performance
 * ratio, yesterday's production and current-month production. In onActivityCreated it reads login
 * parameters and preferences from the activity intent, builds an InstallationPresenter with itself
 * as the view, and observes three LiveData streams on the activity-scoped InstallationViewModel,
 * handing each Resource to the presenter. The presenter calls back the display* methods, and most
 * of them hide a card's loading overlay, reveal its content and stop its animation. initView and
 * refresh both put the cards into a loading look before asking the view model to refresh devices
 * with the stored login parameters.
 */
package com.pellalia.rtone.fr.pvmeter.installation.installation

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.CardView
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.pellalia.rtone.fr.pvmeter.PvMeterNavigator
import com.pellalia.rtone.fr.pvmeter.R
import com.pellalia.rtone.fr.pvmeter.installation.IRefreshable
import com.pellalia.rtone.fr.pvmeter.installation.InstallationViewModel
import com.pellalia.rtone.fr.pvmeter.model.Device
import com.pellalia.rtone.fr.pvmeter.model.MeasureList
import com.pellalia.rtone.fr.pvmeter.model.UserLoginParameters
import com.pellalia.rtone.fr.pvmeter.model.UserPreferences
import com.pellalia.rtone.fr.pvmeter.repository.Resource

class InstallationFragment : Fragment(), IRefreshable, IInstallationView {

    /**
     * Set only in onActivityCreated from the intent and passed to every refreshDevices call.
     */
    private lateinit var userLoginParameters: UserLoginParameters
    /**
     * Supplies the Base64 logo and is handed to the presenter.
     */
    private lateinit var userPreferences: UserPreferences
    private lateinit var installationViewModel: InstallationViewModel
    /**
     * Receives the view model's Resource updates and answers by calling this fragment's
     * IInstallationView methods.
     */
    private lateinit var installationPresenter: IInstallationPresenter

    companion object {
        fun newInstance() = InstallationFragment()
    }

    /**
     * Inflated without attaching; every later lookup goes through view!!, so the display methods
     * must only run while this view exists.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_installation, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A retained instance keeps the lateinit fields across configuration changes, but
        // onActivityCreated still runs again with the new activity, re-reading the intent and
        // registering the observers again.
        setRetainInstance(true)
        activity?.let { activity ->
            val activityIntent = activity.intent
            // Both extras must be present: otherwise none of the fields is set, and initView below
            // still reads userPreferences and installationViewModel.
            if (activityIntent.hasExtra(PvMeterNavigator.EXTRA_USER_LOGIN_PARAMS) && activityIntent.hasExtra(PvMeterNavigator.EXTRA_USER_PREFERENCES)) {
                userLoginParameters = activityIntent.getParcelableExtra(PvMeterNavigator.EXTRA_USER_LOGIN_PARAMS)
                userPreferences = activityIntent.getParcelableExtra(PvMeterNavigator.EXTRA_USER_PREFERENCES)
                installationPresenter = InstallationPresenter(this, userPreferences)

                // Scoped to the activity, so the view model and its LiveData outlive this
                // fragment's view and are shared with other users of the same activity.
                installationViewModel = ViewModelProviders.of(activity).get(InstallationViewModel::class.java)
                // Bound to this fragment's lifecycle; it!! requires that the LiveData never emits
                // null.
                installationViewModel.device.observe(this, Observer<Resource<Device>> {
                    installationPresenter.handleDeviceDataChange(it!!)
                })
                installationViewModel.lastSevenDaysRatio.observe(this, Observer<Resource<Double>> {
                    // Reads whatever device value is current when the ratio arrives; if no device
                    // has loaded yet, both device and lowPrThreshold reach the presenter as null.
                    val device = installationViewModel.device.value?.data
                    val lowPrThreshold = device?.lowPrThreshold
                    installationPresenter.handleRatioDataChange(it!!, lowPrThreshold, device)
                })
                installationViewModel.installationCurrentMonthMeasureList.observe(this, Observer<Resource<MeasureList>> {
                    val device = installationViewModel.device.value?.data
                    // kwhCost is used as the default buy price and is null when no device has
                    // loaded yet.
                    val buyDefaultPrice = device?.kwhCost
                    installationPresenter.handleMeasureListDataChange(it!!, buyDefaultPrice)
                })
            }
            // Runs after the observers are registered, so results from the first refresh reach the
            // presenter.
            initView()
        }
    }

    /**
     * Green card, value and unit with the sun icon; unlike the two states below, it leaves the
     * refresh-date text as displayLastRefreshDate set it.
     */
    override fun displayInstallationStateOk() {
        activity?.let { activity ->
            view!!.findViewById<CardView>(R.id.installation_state).setCardBackgroundColor(ContextCompat.getColor(activity, R.color.green))
            view!!.findViewById<TextView>(R.id.installation_performance_value).setTextColor(ContextCompat.getColor(activity, R.color.green))
            view!!.findViewById<TextView>(R.id.installation_performance_unit).setTextColor(ContextCompat.getColor(activity, R.color.green))
            view!!.findViewById<ImageView>(R.id.installation_state_icon).setImageResource(R.drawable.sun_icon_canvas)
            showInstallationState()
        }
    }

    /**
     * Red card with the storm icon; the refresh-date line is replaced by the disconnected-since
     * text.
     */
    override fun displayInstallationStateCritical(lastConnectionDate: String) {
        activity?.let { activity ->
            view!!.findViewById<CardView>(R.id.installation_state).setCardBackgroundColor(ContextCompat.getColor(activity, R.color.red))
            view!!.findViewById<TextView>(R.id.installation_performance_value).setTextColor(ContextCompat.getColor(activity, R.color.red))
            view!!.findViewById<TextView>(R.id.installation_performance_unit).setTextColor(ContextCompat.getColor(activity, R.color.red))
            view!!.findViewById<ImageView>(R.id.installation_state_icon).setImageResource(R.drawable.storm_icon)
            val refreshDate = view!!.findViewById<TextView>(R.id.installation_state_refresh_date)
            // lastConnectionDate fills the placeholder of the resource pattern.
            refreshDate.text = String.format(resources.getString(R.string.device_state_disconnected_since), lastConnectionDate)
            showInstallationState()
        }
    }

    /**
     * Orange card with the partly-cloudy icon; lastIndexDate fills the low-performance
     * refresh-date pattern.
     */
    override fun displayInstallationStateUnsatisfying(lastIndexDate: String) {
        activity?.let { activity ->
            view!!.findViewById<CardView>(R.id.installation_state).setCardBackgroundColor(ContextCompat.getColor(activity, R.color.orange))
            view!!.findViewById<TextView>(R.id.installation_performance_value).setTextColor(ContextCompat.getColor(activity, R.color.orange))
            view!!.findViewById<TextView>(R.id.installation_performance_unit).setTextColor(ContextCompat.getColor(activity, R.color.orange))
            view!!.findViewById<ImageView>(R.id.installation_state_icon).setImageResource(R.drawable.partly_cloudy_icon)
            val refreshDate = view!!.findViewById<TextView>(R.id.installation_state_refresh_date)
            refreshDate.text = String.format(resources.getString(R.string.device_state_low_perf_refresh_date), lastIndexDate)
            showInstallationState()
        }
    }

    /**
     * Ends the state card's loading look: the overlay is stopped and set GONE, the three elements
     * made INVISIBLE while loading are shown, and the card's swing animation is stopped. The
     * caller must set the card colour first.
     */
    private fun showInstallationState() {
        view!!.findViewById<LinearLayout>(R.id.installation_state_overlay).clearAnimation()
        view!!.findViewById<LinearLayout>(R.id.installation_state_overlay).visibility = View.GONE
        view!!.findViewById<TextView>(R.id.installation_state_refresh_date).visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.installation_state_label).visibility = View.VISIBLE
        view!!.findViewById<ImageView>(R.id.installation_state_icon).visibility = View.VISIBLE
        view!!.findViewById<CardView>(R.id.installation_state).clearAnimation()
    }

    /**
     * Only recolours the ratio value and unit; the card, icon and overlay are untouched, so this
     * does not end the loading look.
     */
    override fun displayInstallationStateAverageRatio() {
        activity?.let { activity ->
            view!!.findViewById<TextView>(R.id.installation_performance_value).setTextColor(ContextCompat.getColor(activity, R.color.colorAccent))
            view!!.findViewById<TextView>(R.id.installation_performance_unit).setTextColor(ContextCompat.getColor(activity, R.color.colorAccent))
        }
    }

    /**
     * Ends the performance card's loading look: overlay GONE, content layout VISIBLE, then the
     * ratio text is set and the swing animation stopped.
     */
    override fun displayRatioValue(ratio: String) {
        view!!.findViewById<LinearLayout>(R.id.performance_overlay).clearAnimation()
        view!!.findViewById<LinearLayout>(R.id.performance_overlay).visibility = View.GONE
        view!!.findViewById<LinearLayout>(R.id.performance_card_layout).visibility = View.VISIBLE
        val ratioText = view!!.findViewById<TextView>(R.id.installation_performance_value)
        ratioText.text = ratio
        view!!.findViewById<CardView>(R.id.performance_card).clearAnimation()
    }

    /**
     * Only fills and shows the income texts; the card's overlay and animation are handled by
     * displayCurrentMonthProduction.
     */
    override fun displayCurrentMonthIncome(currentMonthIncome: String, currency: String) {
        view!!.findViewById<TextView>(R.id.installation_month_income).text = currentMonthIncome
        view!!.findViewById<TextView>(R.id.installation_month_currency).text = currency
        view!!.findViewById<TextView>(R.id.installation_month_currency).visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.installation_month_income).visibility = View.VISIBLE
    }

    override fun displayCurrentMonthProduction(startPeriodDate: String, currentMonthProduction: String) {
        view!!.findViewById<LinearLayout>(R.id.current_month_production_overlay).clearAnimation()
        view!!.findViewById<LinearLayout>(R.id.current_month_production_overlay).visibility = View.GONE
        view!!.findViewById<LinearLayout>(R.id.current_month_production_card_layout).visibility = View.VISIBLE
        // startPeriodDate fills the placeholder of the period label pattern.
        view!!.findViewById<TextView>(R.id.installation_month_production_period).text = String.format(resources.getString(R.string.device_production_month_period_label), startPeriodDate)
        view!!.findViewById<TextView>(R.id.installation_month_production_value).text = currentMonthProduction
        view!!.findViewById<CardView>(R.id.current_month_card).clearAnimation()
    }

    /**
     * Only fills and shows the income texts; the overlay and animation belong to
     * displayYesterdayProduction.
     */
    override fun displayYesterdayIncome(yesterdayIncome: String, currency: String) {
        view!!.findViewById<TextView>(R.id.installation_day_income).text = yesterdayIncome
        view!!.findViewById<TextView>(R.id.installation_day_currency).text = currency
        view!!.findViewById<TextView>(R.id.installation_day_currency).visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.installation_day_income).visibility = View.VISIBLE
    }

    /**
     * Ends the yesterday card's loading look in the same way as displayRatioValue.
     */
    override fun displayYesterdayProduction(yesterdayProduction: String) {
        view!!.findViewById<LinearLayout>(R.id.yesterday_production_overlay).clearAnimation()
        view!!.findViewById<LinearLayout>(R.id.yesterday_production_overlay).visibility = View.GONE
        view!!.findViewById<LinearLayout>(R.id.yesterday_production_card_layout).visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.installation_day_production_value).text = yesterdayProduction
        view!!.findViewById<CardView>(R.id.yesterday_production_card).clearAnimation()
    }

    /**
     * Blanks the cards and fades the overlays in before the request; the new results arrive
     * through the observers registered in onActivityCreated. Unlike initView, it starts no swing
     * animation on the cards.
     */
    override fun refresh() {
        hideAllText()
        animateAlpha()
        installationViewModel.refreshDevices(userLoginParameters)
    }

    /**
     * Runs once per onActivityCreated: logo, then the loading animations, then the first refresh.
     */
    private fun initView() {
        updateClientLogo()
        displayLoadingData()
        installationViewModel.refreshDevices(userLoginParameters)
    }

    private fun updateClientLogo() {
        // With a null or empty logo, the ImageView keeps whatever the layout gives it.
        if (userPreferences.logo.isNullOrEmpty()) {
            return
        }
        val encodeStr = userPreferences.logo
        // Base64.decode throws IllegalArgumentException on malformed input; decodeByteArray
        // returns null for bytes it cannot decode, and setImageBitmap(null) then leaves the view
        // without an image.
        val decodedBytes = Base64.decode(encodeStr, Base64.DEFAULT)
        val imageBitmap  = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
        view!!.findViewById<ImageView>(R.id.client_logo).setImageBitmap(imageBitmap)
        // Makes the view be measured again for the new bitmap's size.
        view!!.findViewById<ImageView>(R.id.client_logo).requestLayout()
    }

    /**
     * The four cards swing in one after another: start offsets of 0, 200, 400 and 600 ms.
     */
    private fun displayLoadingData() {
        displayDeviceStatusLoading()
        displayLastSevenDayRatioLoading()
        displayYesterdayProductionLoading()
        displayThisMonthProductionLoading()
    }

    override fun displayLastRefreshDate(refreshDate: String) {
        val refDate = view!!.findViewById<TextView>(R.id.installation_state_refresh_date)
        // getString substitutes refreshDate into the resource pattern.
        refDate.text = String.format(resources.getString(R.string.device_state_last_refresh_date, refreshDate))
    }

    /**
     * The device id is shown in the yesterday-production card.
     */
    override fun displayDeviceNumber(deviceId: String) {
        val deviceIdText = view!!.findViewById<TextView>(R.id.installation_day_production_monitor_num)
        deviceIdText.text = String.format(resources.getString(R.string.device_num, deviceId))
    }

    /**
     * INVISIBLE rather than GONE keeps the card's layout size while it is blanked to white and
     * swung in with no delay.
     */
    override fun displayDeviceStatusLoading() {
        activity?.let { activity ->
            view!!.findViewById<TextView>(R.id.installation_state_refresh_date).visibility = View.INVISIBLE
            view!!.findViewById<TextView>(R.id.installation_state_label).visibility = View.INVISIBLE
            view!!.findViewById<ImageView>(R.id.installation_state_icon).visibility = View.INVISIBLE
            view!!.findViewById<CardView>(R.id.installation_state).setCardBackgroundColor(ContextCompat.getColor(activity, R.color.white))
            val swingUpRight = AnimationUtils.loadAnimation(activity, R.anim.swing_up_right)
            view!!.findViewById<CardView>(R.id.installation_state).startAnimation(swingUpRight)
        }
    }

    override fun displayLastSevenDayRatioLoading() {
        activity?.let { activity ->
            view!!.findViewById<LinearLayout>(R.id.performance_card_layout).visibility = View.INVISIBLE
            val swingUpRight = AnimationUtils.loadAnimation(activity, R.anim.swing_up_right)
            // Delays this card's swing by 200 ms after the state card.
            swingUpRight.startOffset = 200
            view!!.findViewById<CardView>(R.id.performance_card).startAnimation(swingUpRight)
        }
    }

    override fun displayYesterdayProductionLoading() {
        activity?.let { activity ->
            view!!.findViewById<LinearLayout>(R.id.yesterday_production_card_layout).visibility = View.INVISIBLE
            val swingUpRight = AnimationUtils.loadAnimation(activity, R.anim.swing_up_right)
            // Delays this card's swing by 400 ms.
            swingUpRight.startOffset = 400
            view!!.findViewById<CardView>(R.id.yesterday_production_card).startAnimation(swingUpRight)
        }
    }

    override fun displayThisMonthProductionLoading() {
        activity?.let { activity ->
            view!!.findViewById<LinearLayout>(R.id.current_month_production_card_layout).visibility = View.INVISIBLE
            val swingUpRight = AnimationUtils.loadAnimation(activity, R.anim.swing_up_right)
            // Delays this card's swing by 600 ms, the last of the four.
            swingUpRight.startOffset = 600
            view!!.findViewById<CardView>(R.id.current_month_card).startAnimation(swingUpRight)
        }
    }

    /**
     * Stops all four card animations and shows the overlays, then shows a dialog whose OK button
     * only dismisses it. Card contents stay hidden until the next successful display* calls.
     */
    override fun displayError(errorMessage: String) {
        activity?.let { activity ->
            view!!.findViewById<CardView>(R.id.yesterday_production_card).clearAnimation()
            view!!.findViewById<CardView>(R.id.installation_state).clearAnimation()
            view!!.findViewById<CardView>(R.id.current_month_card).clearAnimation()
            view!!.findViewById<CardView>(R.id.performance_card).clearAnimation()
            animateAlpha()
            val alertDialog = AlertDialog.Builder(activity)
                .setMessage(errorMessage)
                .setPositiveButton(android.R.string.ok) { _, _ -> }
                .create()
            alertDialog.show()
        }
    }

    /**
     * Hides the same elements as the loading methods but starts no animation; the state card is
     * reset with Color.WHITE.
     */
    private fun hideAllText() {
        view!!.findViewById<TextView>(R.id.installation_state_refresh_date).visibility = View.INVISIBLE
        view!!.findViewById<TextView>(R.id.installation_state_label).visibility = View.INVISIBLE
        view!!.findViewById<ImageView>(R.id.installation_state_icon).visibility = View.INVISIBLE
        view!!.findViewById<LinearLayout>(R.id.performance_card_layout).visibility = View.INVISIBLE
        view!!.findViewById<LinearLayout>(R.id.yesterday_production_card_layout).visibility = View.INVISIBLE
        view!!.findViewById<LinearLayout>(R.id.current_month_production_card_layout).visibility = View.INVISIBLE
        view!!.findViewById<CardView>(R.id.installation_state).setCardBackgroundColor(Color.WHITE)
    }

    /**
     * Shows all four overlays and starts one Animation instance on each of them, so they fade
     * together. Each overlay stays until its matching display* method sets it GONE.
     */
    private fun animateAlpha() {
        activity?.let { activity ->
            view!!.findViewById<LinearLayout>(R.id.current_month_production_overlay).visibility = View.VISIBLE
            view!!.findViewById<LinearLayout>(R.id.yesterday_production_overlay).visibility = View.VISIBLE
            view!!.findViewById<LinearLayout>(R.id.performance_overlay).visibility = View.VISIBLE
            view!!.findViewById<LinearLayout>(R.id.installation_state_overlay).visibility = View.VISIBLE
            val swingUpRightRevert = AnimationUtils.loadAnimation(activity, R.anim.swing_up_right_revert_alpha)
            view!!.findViewById<LinearLayout>(R.id.current_month_production_overlay).startAnimation(swingUpRightRevert)
            view!!.findViewById<LinearLayout>(R.id.installation_state_overlay).startAnimation(swingUpRightRevert)
            view!!.findViewById<LinearLayout>(R.id.yesterday_production_overlay).startAnimation(swingUpRightRevert)
            view!!.findViewById<LinearLayout>(R.id.performance_overlay).startAnimation(swingUpRightRevert)
        }
    }
}
