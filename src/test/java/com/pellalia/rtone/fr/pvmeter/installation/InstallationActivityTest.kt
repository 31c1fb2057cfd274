package com.pellalia.rtone.fr.pvmeter.installation

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.CardView
import android.support.v7.widget.Toolbar
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.pellalia.rtone.fr.pvmeter.AppTest
import com.pellalia.rtone.fr.pvmeter.PvMeterNavigator.Companion.EXTRA_USER_PREFERENCES
import com.pellalia.rtone.fr.pvmeter.R
import com.pellalia.rtone.fr.pvmeter.information.InformationActivity
import com.pellalia.rtone.fr.pvmeter.login.LoginActivity
import com.pellalia.rtone.fr.pvmeter.model.UserPreferences
import com.pellalia.rtone.fr.pvmeter.utils.PreferencesUtils
import com.pellalia.rtone.fr.pvmeter.utils.PvColorUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class InstallationActivityTest : AppTest() {

    private lateinit var activity: InstallationActivity

    private val energyUse: JsonObject
        get() = deviceData["energyUse"].asJsonObject

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun textColor(id: Int) = activity.findViewById<TextView>(id).currentTextColor
    private fun visibility(id: Int) = activity.findViewById<View>(id).visibility
    private fun color(id: Int) = ContextCompat.getColor(activity, id)
    private fun stateColor() = activity.findViewById<CardView>(R.id.installation_state).cardBackgroundColor.defaultColor
    private fun stateIcon() = shadowOf(activity.findViewById<ImageView>(R.id.installation_state_icon).drawable).createdFromResId

    /**
     * Only once the overlay is gone and both cards are visible have the ratio and this month's
     * production been displayed, so the assertions that follow read final values.
     */
    private fun openDashboard() {
        activity = startInstallation()
        waitUntil {
            visibility(R.id.installation_state_overlay) == View.GONE && visibility(R.id.performance_card_layout) == View.VISIBLE
                && visibility(R.id.current_month_production_card_layout) == View.VISIBLE
        }
    }

    private fun navigate(item: Int) {
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = item
        // Running the main looper lets the tab switch complete before the test reads the tab's
        // views.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Converts Wh to whole kWh with half-up rounding, matching what the screen shows: 6220 gives
     * 6.
     */
    private fun kwh(wh: Double) = Math.round(wh / 1000).toString()
    /**
     * Income at 0.174 per kWh, with two decimals in the default locale: 62200 Wh gives 10.82.
     */
    private fun income(wh: Double) = String.format("%.2f", wh * 0.174 / 1000)

    @Test
    fun dashboardShowsTheFirstDeviceStateRatioProductionAndIncomesUnderTheUserColours() {
        openDashboard()

        val title = activity.supportActionBar!!.title as Spanned
        assertEquals("Installation", title.toString())
        assertEquals(Color.WHITE, title.getSpans(0, title.length, ForegroundColorSpan::class.java).single().foregroundColor)
        val bar = activity.findViewById<View>(android.support.v7.appcompat.R.id.action_bar_container)
        // The bar background carries the preferences' menu colour unchanged, while the status bar
        // gets the darker shade derived from it.
        assertEquals(Color.parseColor("#1B5E20"), ReflectionHelpers.getField<ColorDrawable>(bar, "mBackground").color)
        assertEquals(PvColorUtils.getNewPrimaryDarkColor("#1B5E20"), activity.window.statusBarColor)
        val toolbar = activity.findViewById<Toolbar>(android.support.v7.appcompat.R.id.action_bar)
        assertEquals(R.drawable.lock_white_icon, shadowOf(toolbar.navigationIcon).createdFromResId)

        assertEquals(color(R.color.green), stateColor())
        assertEquals(R.drawable.sun_icon_canvas, stateIcon())
        assertTrue(text(R.id.installation_state_refresh_date).startsWith("Refreshed at "))
        assertEquals("Device n° 1042", text(R.id.installation_day_production_monitor_num))
        // 82 is at least three quarters, so the value is drawn in green, like the state card.
        assertEquals("82", text(R.id.installation_performance_value))
        assertEquals(color(R.color.green), textColor(R.id.installation_performance_value))

        // The meters last sent their figures at midnight: whole days of this month, 6220 Wh each.
        val dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        // On the 11th this is 10 × 6220 = 62200 Wh, shown as 62 kWh and 10.82 €. On the 1st both
        // the month and yesterday are zero.
        val monthWh = (dayOfMonth - 1) * 6220.0
        val yesterdayWh = if (dayOfMonth > 1) 6220.0 else 0.0
        assertEquals(kwh(monthWh), text(R.id.installation_month_production_value))
        assertEquals(kwh(yesterdayWh), text(R.id.installation_day_production_value))
        assertEquals(income(monthWh), text(R.id.installation_month_income))
        assertEquals(income(yesterdayWh), text(R.id.installation_day_income))
        assertEquals("€", text(R.id.installation_day_currency))

        val logo = activity.findViewById<ImageView>(R.id.client_logo).drawable as BitmapDrawable
        // Only the width is checked, as proof that the client logo was decoded into a bitmap.
        assertEquals(16, logo.bitmap.width)
    }

    @Test
    fun aDisconnectedDeviceIsCriticalWhateverItsRatio() {
        // A false state alone turns the card red with the storm icon, and the performance value
        // turns red too, although the ratio is unchanged.
        device.addProperty("state", false)
        saveData()
        openDashboard()

        assertEquals(color(R.color.red), stateColor())
        assertEquals(R.drawable.storm_icon, stateIcon())
        val lastConnection = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).parse("2026-12-18T06:00:00")
        // The last connection date is formatted with the device locale, so the expected text is
        // built the same way instead of being written out.
        val since = SimpleDateFormat("dd MMMM yyyy HH'h'mm", Locale.getDefault()).format(lastConnection)
        assertEquals("Disconnected since $since", text(R.id.installation_state_refresh_date))
        assertEquals(color(R.color.red), textColor(R.id.installation_performance_value))
    }

    @Test
    fun aRatioUnderTheDeviceThresholdIsUnsatisfyingAndOtherwiseUnderThreeQuartersAverage() {
        // 0.553 is under the device's own threshold, so the screen shows an orange card, the
        // partly cloudy icon, and a low-performance line carrying the last index date.
        deviceData.addProperty("ratioLast7Days", 0.553)
        saveData()
        openDashboard()

        assertEquals("56", text(R.id.installation_performance_value))
        assertEquals(color(R.color.orange), stateColor())
        assertEquals(R.drawable.partly_cloudy_icon, stateIcon())
        assertEquals("Low performance, last index 18 December 2026 00h00", text(R.id.installation_state_refresh_date))

        // Without a threshold of its own, the device gets 0.5.
        device.remove("lowPrThreshold")
        saveData()
        // Reopened on the saved data. 0.553 now clears 0.5 but not 0.75, so the card is green
        // while the value takes the accent colour of an average ratio.
        openDashboard()

        assertEquals(color(R.color.green), stateColor())
        assertEquals(color(R.color.colorAccent), textColor(R.id.installation_performance_value))
    }

    @Test
    fun withoutAKwhCostNoIncomeIsShown() {
        // With no price per kWh, the income and the currency sign are hidden (GONE) instead of
        // being shown.
        device.remove("kwhCost")
        saveData()
        openDashboard()

        assertEquals(View.GONE, visibility(R.id.installation_month_income))
        assertEquals(View.GONE, visibility(R.id.installation_day_currency))
    }

    @Test
    fun showsTheErrorWhenNoDeviceCanBeLoaded() {
        val devices = data["users"].asJsonObject[EMAIL].asJsonObject["devices"].asJsonArray
        // With the listed device removed, the device list is empty, and the screen reports this in
        // a dialog.
        devices.remove(0)
        saveData()
        activity = startInstallation()
        waitUntil { latestDialog() != null }
        assertEquals("Empty device list", latestDialogMessage())

        devices.add(7)
        saveData()
        activity = startInstallation()
        waitUntil { latestDialogMessage() != "Empty device list" }
        assertEquals("Unknown device 7", latestDialogMessage())
    }

    @Test
    fun showsTheErrorWhenTheRatioOrThisMonthCannotBeLoaded() {
        // A string in place of the ratio ends in the generic Unknown Error dialog.
        deviceData.addProperty("ratioLast7Days", "n/a")
        saveData()
        activity = startInstallation()
        waitUntil { latestDialog() != null }
        assertEquals("Unknown Error", latestDialogMessage())

        deviceData.addProperty("ratioLast7Days", 0.82)
        // The ratio is restored, so this month's production request is the one left to fail, on an
        // empty list.
        deviceData.add("production", JsonArray())
        saveData()
        activity = startInstallation()
        waitUntil { latestDialogMessage() != "Unknown Error" }
        assertEquals("Empty measure list", latestDialogMessage())
    }

    @Test
    fun refreshReloadsTheTabNowShown() {
        openDashboard()
        // Refresh reloads the tab that is shown, so the new ratio of 0.7 appears as 70 without
        // reopening the screen.
        deviceData.addProperty("ratioLast7Days", 0.7)
        saveData()
        activity.clickMenuItem(R.id.action_refresh)
        waitUntil { text(R.id.installation_performance_value) == "70" }

        navigate(R.id.action_graphic)
        waitUntil { text(R.id.total_label_value) == "6 kWh" }
        // Every production value is doubled, so the day's 6 kWh becomes 12. The total changes only
        // if refresh refetched the graphics tab rather than the dashboard.
        deviceData.add("production", JsonArray().apply { deviceData["production"].asJsonArray.forEach { add(it.asInt * 2) } })
        saveData()
        activity.clickMenuItem(R.id.action_refresh)
        waitUntil { text(R.id.total_label_value) == "12 kWh" }
    }

    @Test
    fun consumptionShowsTheEnergyUseCardsRatedAgainstTheDeviceThreshold() {
        openDashboard()
        navigate(R.id.action_consumption)
        // The network card stays invisible until the energy use is displayed, so its visibility
        // marks the end of loading.
        waitUntil { visibility(R.id.consumption_from_network_card_layout) == View.VISIBLE }

        assertEquals("Consumption", activity.supportActionBar!!.title.toString())
        // 30480 of the 43540 Wh produced were used at home (average, from 0.6 to 0.75)...
        assertEquals("70", text(R.id.self_consummed_value))
        assertEquals("30", text(R.id.transfered_value))
        assertEquals(color(R.color.colorAccent), textColor(R.id.self_consummed_value))
        // ...and they were 0.498 of the 61200 Wh consumed (bad, under the device's 0.6).
        assertEquals("50", text(R.id.self_produced_value))
        assertEquals("50", text(R.id.transfered_from_network_value))
        assertEquals(color(R.color.orange), textColor(R.id.self_produced_value))
        // The energy use from the network is divided by 1000 and rounded to whole kWh by the
        // presenter, giving 31.
        assertEquals("31", text(R.id.consumption_from_network_value))
    }

    @Test
    fun consumptionRatingsUseTheDefaultThresholdAndThreeQuarters() {
        device.remove("lowPrThreshold")
        // With the default threshold of 0.5 and 33660 Wh of self consumption: 33660 / 43540 =
        // 0.773 gives 77, which is satisfying and green. 33660 / 61200 = 0.55 gives 55, which is
        // average and in the accent colour. The unit and the share sent to the network take the
        // same colour as their card.
        energyUse.addProperty("lastWeekTotalSelfConsumption", "33660")
        saveData()
        openDashboard()
        navigate(R.id.action_consumption)
        waitUntil { visibility(R.id.consumption_from_network_card_layout) == View.VISIBLE }

        assertEquals("77", text(R.id.self_consummed_value))
        assertEquals(color(R.color.green), textColor(R.id.transfered_value))
        assertEquals("55", text(R.id.self_produced_value))
        assertEquals(color(R.color.colorAccent), textColor(R.id.self_produced_unit))
    }

    @Test
    fun consumptionShowsAnErrorWithoutLastWeekProduction() {
        // An empty production total ends in the generic error dialog, and the cards are never made
        // visible.
        energyUse.addProperty("lastWeekTotalProd", "")
        saveData()
        openDashboard()
        navigate(R.id.action_consumption)

        waitUntil { latestDialogMessage() == "Unknown Error" }
        assertEquals(View.INVISIBLE, visibility(R.id.consumption_from_network_card_layout))
    }

    @Test
    fun consumptionOffersEmailMoreInformationOrCancelWhenEnergyUseIsDisabled() {
        device.addProperty("energyUseEnabled", false)
        saveData()
        openDashboard()

        // The dialog opens on each tap of the consumption tab, so every choice starts from a fresh
        // dialog.
        fun choose(button: Int) {
            navigate(R.id.action_consumption)
            val dialog = latestDialog() as AlertDialog
            assertEquals(activity.getString(R.string.option_disabled_dialog_content), latestDialogMessage())
            dialog.getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(dialog.isShowing)
        }

        // The positive button opens a mail chooser with a message addressed to support.
        choose(DialogInterface.BUTTON_POSITIVE)
        val chooser = nextStartedActivity()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        assertEquals(Intent.ACTION_SEND, email.action)
        assertEquals("support@energy-api.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertEquals("Consumption monitoring", email.getStringExtra(Intent.EXTRA_SUBJECT))

        // The neutral button opens the information screen, passing the user's preferences.
        choose(DialogInterface.BUTTON_NEUTRAL)
        val information = nextStartedActivity()!!
        assertEquals(InformationActivity::class.java.name, information.component!!.className)
        assertEquals("#1B5E20", information.getParcelableExtra<UserPreferences>(EXTRA_USER_PREFERENCES).menuColor)

        // The negative button starts nothing and leaves the dashboard tab in place.
        choose(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(null, nextStartedActivity())
        assertEquals("Installation", activity.supportActionBar!!.title.toString())
    }

    @Test
    fun theLockLogsOutAndOpensTheLogin() {
        activity = startInstallation()
        // The home button carries the lock icon. It clears the kept login, opens the login screen
        // and finishes this screen.
        activity.clickMenuItem(android.R.id.home)

        assertFalse(PreferencesUtils.isKeptLogged())
        assertEquals(LoginActivity::class.java.name, nextStartedActivity()!!.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
