/*
 * Shows energy-use figures for one device in three cards, each covered by an animated overlay
 * until its values arrive. In onActivityCreated it reads login parameters and preferences from the
 * host activity's intent and takes the device from the activity-scoped InstallationViewModel. If
 * the device is already there, it builds a ConsumptionPresenter around itself and that device,
 * observes the view model's energy-use LiveData and starts a load. Each observed change goes to
 * the presenter, which calls back through IConsumptionView to fill values, set colors or report
 * errors. Both the first load and refresh() put the overlays back first; each value call then
 * removes the overlay of its own card and reveals that card.
 */
package com.pellalia.rtone.fr.pvmeter.installation.consumption

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView

import com.pellalia.rtone.fr.pvmeter.PvMeterNavigator
import com.pellalia.rtone.fr.pvmeter.R
import com.pellalia.rtone.fr.pvmeter.installation.IRefreshable
import com.pellalia.rtone.fr.pvmeter.installation.InstallationViewModel
import com.pellalia.rtone.fr.pvmeter.model.EnergyUse
import com.pellalia.rtone.fr.pvmeter.model.UserLoginParameters
import com.pellalia.rtone.fr.pvmeter.model.UserPreferences
import com.pellalia.rtone.fr.pvmeter.repository.Resource

/**
 * Serves as the refresh target for its host through IRefreshable and as the view the presenter
 * draws on.
 */
class ConsumptionFragment : Fragment(), IRefreshable, IConsumptionView {

    /**
     * Set from the host intent in onActivityCreated and passed to every energy-use load and
     * refresh.
     */
    private lateinit var userLoginParameters: UserLoginParameters
    private lateinit var userPreferences: UserPreferences
    /**
     * Obtained from the activity's scope, so it is the same instance other fragments of that
     * activity get; it holds the device and energy-use LiveData.
     */
    private lateinit var installationViewModel: InstallationViewModel
    /**
     * Created only once device data is present; it receives every energy-use change and calls the
     * display methods below.
     */
    private lateinit var consumptionPresenter: IConsumptionPresenter

    companion object {
        fun newInstance(): ConsumptionFragment = ConsumptionFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Passes false so the view is not attached here, because the fragment manager adds the
        // returned view to the container.
        return inflater.inflate(R.layout.fragment_consumption, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Keeps this instance, with its lateinit fields and presenter, across configuration
        // changes of the activity.
        retainInstance = true

        // Both extras must be present; if either one is missing, neither field is set.
        activity!!.intent.let { intent: Intent ->
            if (intent.hasExtra(PvMeterNavigator.EXTRA_USER_LOGIN_PARAMS) && intent.hasExtra(PvMeterNavigator.EXTRA_USER_PREFERENCES)) {
                userLoginParameters = intent.getParcelableExtra(PvMeterNavigator.EXTRA_USER_LOGIN_PARAMS)
                userPreferences = intent.getParcelableExtra(PvMeterNavigator.EXTRA_USER_PREFERENCES)
            }
        }
        activity?.let {

            // Scoped to the activity rather than the fragment, so a device loaded elsewhere in the
            // activity is visible here.
            installationViewModel = ViewModelProviders.of(it).get(InstallationViewModel::class.java)
            // Everything below runs only if the device LiveData already holds data; otherwise no
            // presenter, observer or load is set up.
            installationViewModel.device.value?.data?.let { device ->
                consumptionPresenter = ConsumptionPresenter(this, device)
                // Observed with the fragment as lifecycle owner, so updates arrive only while it
                // is started and the observer is removed when it is destroyed.
                installationViewModel.energyUse.observe(this,
                        Observer<Resource<EnergyUse>> {
                            // Each emitted Resource is expected to be non-null; the presenter
                            // decides which display methods to call.
                            consumptionPresenter.handleEnergyUseDataChange(it!!)
                        }
                )
                // Runs after the observer is registered, with the device known to be present.
                initView()
            }
        }
    }

    private fun initView() {

        animateAlpha()
        // The device id is a string that must parse as a decimal integer, e.g. "42" becomes 42;
        // otherwise parseInt throws NumberFormatException.
        installationViewModel.loadEnergyUse(userLoginParameters, Integer.parseInt(installationViewModel.device.value?.data!!.idDevice))
    }

    /**
     * Puts the overlays back and hides all cards, then shows a message dialog whose OK button only
     * dismisses it; if the fragment has no activity, nothing happens.
     */
    override fun displayError(message: String) {
        activity?.let {
            animateAlpha()
            val dialog = AlertDialog.Builder(it)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok) { _, _ -> }
                    .create()
            dialog.show()
        }
    }

    /**
     * Colors the four value and unit text views of the self_consummed/transfered card green; the
     * Average and Bad variants color the same four views colorAccent and orange.
     */
    override fun displayConsumptionFromSelfProductionSatisfying() {
        activity?.let {
            view!!.findViewById<TextView>(R.id.self_consummed_value).setTextColor(ContextCompat.getColor(it, R.color.green))
            view!!.findViewById<TextView>(R.id.transfered_value).setTextColor(ContextCompat.getColor(it, R.color.green))
            view!!.findViewById<TextView>(R.id.transfered_unit).setTextColor(ContextCompat.getColor(it, R.color.green))
            view!!.findViewById<TextView>(R.id.self_unit).setTextColor(ContextCompat.getColor(it, R.color.green))
        }

    }

    /**
     * Colors the four text views of the self_produced/transfered_from_network card green; the
     * Average and Bad variants color them colorAccent and orange.
     */
    override fun displaySelfProducedConsumptionSatisfying() {
        activity?.let {
            view!!.findViewById<TextView>(R.id.self_produced_value).setTextColor(ContextCompat.getColor(it, R.color.green))
            view!!.findViewById<TextView>(R.id.transfered_from_network_value).setTextColor(ContextCompat.getColor(it, R.color.green))
            view!!.findViewById<TextView>(R.id.transfered_from_network_unit).setTextColor(ContextCompat.getColor(it, R.color.green))
            view!!.findViewById<TextView>(R.id.self_produced_unit).setTextColor(ContextCompat.getColor(it, R.color.green))
        }

    }

    /**
     * Sets the same four views as the method above, in colorAccent.
     */
    override fun displaySelfProducedConsumptionAverage() {
        activity?.let {
            view!!.findViewById<TextView>(R.id.self_produced_value).setTextColor(ContextCompat.getColor(it, R.color.colorAccent))
            view!!.findViewById<TextView>(R.id.transfered_from_network_value).setTextColor(ContextCompat.getColor(it, R.color.colorAccent))
            view!!.findViewById<TextView>(R.id.transfered_from_network_unit).setTextColor(ContextCompat.getColor(it, R.color.colorAccent))
            view!!.findViewById<TextView>(R.id.self_produced_unit).setTextColor(ContextCompat.getColor(it, R.color.colorAccent))
        }
    }

    /**
     * Sets the same four views as displayConsumptionFromSelfProductionSatisfying, in orange.
     */
    override fun displayConsumptionFromSelfProductionBad() {
        activity?.let {
            view!!.findViewById<TextView>(R.id.self_consummed_value).setTextColor(ContextCompat.getColor(it, R.color.orange))
            view!!.findViewById<TextView>(R.id.transfered_value).setTextColor(ContextCompat.getColor(it, R.color.orange))
            view!!.findViewById<TextView>(R.id.transfered_unit).setTextColor(ContextCompat.getColor(it, R.color.orange))
            view!!.findViewById<TextView>(R.id.self_unit).setTextColor(ContextCompat.getColor(it, R.color.orange))
        }
    }

    /**
     * Sets the same four views as displaySelfProducedConsumptionSatisfying, in orange.
     */
    override fun displaySelfProducedConsumptionBad() {
        activity?.let {
            view!!.findViewById<TextView>(R.id.self_produced_value).setTextColor(ContextCompat.getColor(it, R.color.orange))
            view!!.findViewById<TextView>(R.id.transfered_from_network_value).setTextColor(ContextCompat.getColor(it, R.color.orange))
            view!!.findViewById<TextView>(R.id.transfered_from_network_unit).setTextColor(ContextCompat.getColor(it, R.color.orange))
            view!!.findViewById<TextView>(R.id.self_produced_unit).setTextColor(ContextCompat.getColor(it, R.color.orange))
        }
    }

    /**
     * Sets the same four views as displayConsumptionFromSelfProductionSatisfying, in colorAccent.
     */
    override fun displayConsumptionFromSelfProductionAverage() {
        activity?.let {
            view!!.findViewById<TextView>(R.id.self_consummed_value).setTextColor(ContextCompat.getColor(it, R.color.colorAccent))
            view!!.findViewById<TextView>(R.id.transfered_value).setTextColor(ContextCompat.getColor(it, R.color.colorAccent))
            view!!.findViewById<TextView>(R.id.transfered_unit).setTextColor(ContextCompat.getColor(it, R.color.colorAccent))
            view!!.findViewById<TextView>(R.id.self_unit).setTextColor(ContextCompat.getColor(it, R.color.colorAccent))
        }
    }

    /**
     * Reveals only this card and writes both counts as plain integers, e.g. (1200, 300) shows
     * "1200" and "300"; the other two cards keep their overlays.
     */
    override fun displayConsumptionFromSelfProduction(toHouse: Int, toNetwork: Int) {

        // Cancels the animation started in animateAlpha before the overlay is hidden.
        view!!.findViewById<LinearLayout>(R.id.self_consummed_production_overlay).clearAnimation()
        view!!.findViewById<LinearLayout>(R.id.self_consummed_production_overlay).visibility = View.GONE
        view!!.findViewById<LinearLayout>(R.id.self_consumed_production_card_layout).visibility = View.VISIBLE

        view!!.findViewById<TextView>(R.id.self_consummed_value).text = toHouse.toString()
        view!!.findViewById<TextView>(R.id.transfered_value).text = toNetwork.toString()

    }

    /**
     * Does the same reveal for the second card; values are written without formatting, and units
     * are left to the separate unit views.
     */
    override fun displaySelfProducedConsumption(fromHouse: Int, fromNetwork: Int) {
        view!!.findViewById<LinearLayout>(R.id.self_produced_consumption_overlay).clearAnimation()
        view!!.findViewById<LinearLayout>(R.id.self_produced_consumption_overlay).visibility = View.GONE
        view!!.findViewById<LinearLayout>(R.id.self_produced_consumption_card_layout).visibility = View.VISIBLE

        view!!.findViewById<TextView>(R.id.self_produced_value).text = fromHouse.toString()
        view!!.findViewById<TextView>(R.id.transfered_from_network_value).text = fromNetwork.toString()

    }

    /**
     * Reveals only the network card and writes its single value.
     */
    override fun displayConsumptionFromNetwork(fromNetwork: Int) {
        view!!.findViewById<LinearLayout>(R.id.consumption_from_network_overlay).clearAnimation()
        view!!.findViewById<LinearLayout>(R.id.consumption_from_network_overlay).visibility = View.GONE
        view!!.findViewById<LinearLayout>(R.id.consumption_from_network_card_layout).visibility = View.VISIBLE

        view!!.findViewById<TextView>(R.id.consumption_from_network_value).text = fromNetwork.toString()
    }

    /**
     * Called by the host through IRefreshable; the overlays come back first, and the refreshed
     * data reaches the presenter through the observer set up in onActivityCreated.
     */
    override fun refresh() {
        animateAlpha()
        // If the device or its id is missing, no request is made and the overlays stay in place.
        installationViewModel.device.value?.data?.idDevice?.let {
            installationViewModel.refreshEnergyUse(userLoginParameters, Integer.parseInt(it))
        }
    }

    // Shows the animated overlays and hides the cards until data is displayed
    private fun animateAlpha() {
        view!!.findViewById<LinearLayout>(R.id.consumption_from_network_overlay).visibility = View.VISIBLE
        view!!.findViewById<LinearLayout>(R.id.self_consummed_production_overlay).visibility = View.VISIBLE
        view!!.findViewById<LinearLayout>(R.id.self_produced_consumption_overlay).visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps each card's layout space, so the screen does not shift
        // while the data loads.
        view!!.findViewById<LinearLayout>(R.id.self_consumed_production_card_layout).visibility = View.INVISIBLE
        view!!.findViewById<LinearLayout>(R.id.self_produced_consumption_card_layout).visibility = View.INVISIBLE
        view!!.findViewById<LinearLayout>(R.id.consumption_from_network_card_layout).visibility = View.INVISIBLE

        activity?.let {
            // One Animation loaded from resources is started on all three overlays; it needs the
            // activity as context, so without one the overlays appear without animation.
            val anim = AnimationUtils.loadAnimation(it, R.anim.swing_up_right_revert_alpha)
            view!!.findViewById<LinearLayout>(R.id.consumption_from_network_overlay).startAnimation(anim)
            view!!.findViewById<LinearLayout>(R.id.self_consummed_production_overlay).startAnimation(anim)
            view!!.findViewById<LinearLayout>(R.id.self_produced_consumption_overlay).startAnimation(anim)
        }
    }
}
