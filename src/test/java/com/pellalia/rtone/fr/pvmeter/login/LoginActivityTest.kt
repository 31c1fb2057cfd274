package com.pellalia.rtone.fr.pvmeter.login

import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.pellalia.rtone.fr.pvmeter.AppTest
import com.pellalia.rtone.fr.pvmeter.PvMeterNavigator.Companion.EXTRA_USER_LOGIN_PARAMS
import com.pellalia.rtone.fr.pvmeter.PvMeterNavigator.Companion.EXTRA_USER_PREFERENCES
import com.pellalia.rtone.fr.pvmeter.R
import com.pellalia.rtone.fr.pvmeter.about.AboutActivity
import com.pellalia.rtone.fr.pvmeter.api.ApiSettings
import com.pellalia.rtone.fr.pvmeter.installation.InstallationActivity
import com.pellalia.rtone.fr.pvmeter.model.Status
import com.pellalia.rtone.fr.pvmeter.model.UserLoginParameters
import com.pellalia.rtone.fr.pvmeter.model.UserPreferences
import com.pellalia.rtone.fr.pvmeter.utils.PreferencesUtils
import kotlinx.android.synthetic.main.activity_login.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class LoginActivityTest : AppTest() {

    private val loginParameters = UserLoginParameters(EMAIL, PASSWORD)

    private fun startLogin(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * Fills both fields and taps sign in, then returns the activity so the caller can chain
     * further steps and assertions.
     */
    private fun LoginActivity.signIn(email: String, password: String) = apply {
        this.email.setText(email)
        this.password.setText(password)
        sign_in_button.performClick()
    }

    /**
     * The intent must carry the typed login and the user's preferences; the preferences are
     * checked through their menu colour.
     */
    private fun assertOpensInstallation(intent: Intent?) {
        assertEquals(InstallationActivity::class.java.name, intent!!.component!!.className)
        assertEquals(loginParameters, intent.getParcelableExtra(EXTRA_USER_LOGIN_PARAMS))
        assertEquals("#1B5E20", intent.getParcelableExtra<UserPreferences>(EXTRA_USER_PREFERENCES).menuColor)
    }

    @Test
    fun logsInStoresLoginAndPreferencesAndOpensTheInstallation() {
        val activity = startLogin().signIn(EMAIL, PASSWORD)
        var intent: Intent? = null
        // Polls until an activity starts, keeping the intent, because nextStartedActivity returns
        // each intent only once.
        waitUntil { nextStartedActivity()?.also { intent = it } != null }

        assertOpensInstallation(intent)
        assertTrue(activity.isFinishing)
        assertEquals(loginParameters, PreferencesUtils.getUserLoginParams())
        assertEquals("true", PreferencesUtils.getUserPreferences().displayRadiation)
        val installation = start(InstallationActivity::class.java, intent!!)
        val deviceNumber = installation.findViewById<TextView>(R.id.installation_day_production_monitor_num)
        waitUntil { deviceNumber.text.toString() == "Device n° 1042" }
    }

    @Test
    fun aLoginGoingOnAcrossARecreationStoresTheTypedLogin() {
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        controller.get().signIn(EMAIL, PASSWORD)
        // Waiting for the user's answer before recreating puts the recreation in the middle of the
        // login. The new activity must still complete it and store the login that was typed into
        // the old one.
        val user = ViewModelProviders.of(controller.get()).get(UserViewModel::class.java).getUser()
        waitUntil { user.value?.status == Status.SUCCESS }
        controller.recreate()
        var intent: Intent? = null
        waitUntil { nextStartedActivity()?.also { intent = it } != null }

        assertOpensInstallation(intent)
        assertEquals(loginParameters, PreferencesUtils.getUserLoginParams())
    }

    @Test
    fun refusesABlankEmailThenABlankPasswordOnTheFieldWithoutARequest() {
        // Blank fields are checked email first, so only the email field shows an error.
        val activity = startLogin().signIn("", "")
        assertEquals("This field cannot be blank", activity.email.error)
        assertNull(activity.password.error)

        activity.signIn(EMAIL, "")
        assertEquals("This field cannot be blank", activity.password.error)
        // With no progress bar and no dialog shown, the form stopped before any request was made.
        assertEquals(View.GONE, activity.login_progress.visibility)
        assertNull(latestDialog())
    }

    @Test
    fun showsTheApiMessageOnAWrongPassword() {
        val activity = startLogin().signIn(EMAIL, "rainfall")
        waitUntil { latestDialog() != null }

        assertEquals("Wrong email or password", latestDialogMessage())
        assertEquals(View.VISIBLE, activity.login_form_container.visibility)
        assertFalse(PreferencesUtils.isKeptLogged())
        assertNull(nextStartedActivity())
    }

    @Test
    fun showsAnErrorWhenTheUserOrThePreferencesCannotBeRead() {
        val account = data["users"].asJsonObject[EMAIL].asJsonObject
        val user = account["user"]
        // A string in place of the user object ends in the generic error, and the form stays
        // visible.
        account.addProperty("user", "none")
        saveData()
        val activity = startLogin().signIn(EMAIL, PASSWORD)
        waitUntil { latestDialog() != null }
        assertEquals("Unknown Error", latestDialogMessage())
        assertEquals(View.VISIBLE, activity.login_form_container.visibility)

        account.add("user", user)
        // The user is restored and the preferences are broken instead. The first dialog still
        // counts among those shown, hence two.
        account.addProperty("preferences", "none")
        saveData()
        activity.signIn(EMAIL, PASSWORD)
        waitUntil { ShadowDialog.getShownDialogs().size == 2 }
        assertEquals("Unknown Error", latestDialogMessage())
        // The login is not kept when the preferences fail, even though the user was read.
        assertFalse(PreferencesUtils.isKeptLogged())
    }

    @Test
    fun showsTheConnectionMessageWhenTheHostIsUnreachable() {
        // The .invalid domain is reserved and never resolves, so the request fails before reaching
        // any server. stopApi clears this property afterwards.
        System.setProperty(ApiSettings.BASE_URL_PROPERTY, "http://energy-api.invalid/")
        startLogin().signIn(EMAIL, PASSWORD)
        waitUntil { latestDialog() != null }

        assertEquals("Impossible to fetch data, please check your internet connexion", latestDialogMessage())
    }

    @Test
    fun goesStraightToTheInstallationWhenTheLoginIsStored() {
        PreferencesUtils.saveUserLoginParams(loginParameters)
        PreferencesUtils.saveUserPreferences(Gson().fromJson(preferences, UserPreferences::class.java))

        // A stored login finishes the login screen during setup, without any tap.
        assertTrue(startLogin().isFinishing)
        assertOpensInstallation(nextStartedActivity())
    }

    @Test
    fun aboutOpensFromTheMenuAndItsUpArrowClosesIt() {
        startLogin().clickMenuItem(R.id.action_about)
        val about = start(AboutActivity::class.java, nextStartedActivity()!!)

        // The about screen's up arrow finishes the about screen.
        about.clickMenuItem(android.R.id.home)
        assertTrue(about.isFinishing)
    }
}
