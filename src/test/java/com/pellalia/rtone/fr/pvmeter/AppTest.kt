package com.pellalia.rtone.fr.pvmeter

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.support.v7.app.AppCompatActivity
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.pellalia.rtone.fr.pvmeter.api.ApiSettings
import com.pellalia.rtone.fr.pvmeter.installation.InstallationActivity
import com.pellalia.rtone.fr.pvmeter.login.LoginActivity
import com.pellalia.rtone.fr.pvmeter.model.UserLoginParameters
import com.pellalia.rtone.fr.pvmeter.model.UserPreferences
import com.pellalia.rtone.fr.pvmeter.utils.PreferencesUtils
import energyapi.EnergyApiStandIn
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Runs the app as Robolectric starts it, against the web API stand-in on the sample data, which a
 * test may change through [data] and [saveData].
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    /**
     * JUnit builds a new instance for each test, so each test has its own temporary file and its
     * own parsed copy of the sample data, and no edit carries over to the next test.
     */
    private val dataFile: File = File.createTempFile("energy-api", ".json")
    val data: JsonObject = Gson().fromJson(File("stubs/api/sample-data.json").readText(), JsonObject::class.java)
    private lateinit var api: EnergyApiStandIn

    /**
     * These are views into [data], not copies: an edit made through them changes what saveData
     * writes next.
     */
    val deviceData: JsonObject
        get() = data["devices"].asJsonObject["1042"].asJsonObject
    val device: JsonObject
        get() = deviceData["device"].asJsonObject
    val preferences: JsonObject
        get() = data["users"].asJsonObject[EMAIL].asJsonObject["preferences"].asJsonObject

    @Before
    fun startApi() {
        saveData()
        api = EnergyApiStandIn(dataFile).start()
        // The property is set before any screen is built, since ApiSettings.baseUrl reads the
        // property on each access.
        System.setProperty(ApiSettings.BASE_URL_PROPERTY, api.baseUrl)
    }

    @After
    fun stopApi() {
        api.stop()
        dataFile.delete()
        System.clearProperty(ApiSettings.BASE_URL_PROPERTY)
    }

    fun saveData() = dataFile.writeText(data.toString())

    /** Lets the stand-in answer and the main looper run (frames too), until [condition] holds. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    /**
     * Returns the next intent an activity started, or null once none is left, so each call sees a
     * given start only once.
     */
    fun nextStartedActivity(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    fun <T : Activity> start(type: Class<T>, intent: Intent): T = Robolectric.buildActivity(type, intent).setup().get()

    /** The installation screen, as the login screen opens it for a stored login. */
    fun startInstallation(): InstallationActivity {
        // With a stored login and stored preferences, LoginActivity forwards at once, and the
        // intent it starts is the one used here.
        PreferencesUtils.saveUserLoginParams(UserLoginParameters(EMAIL, PASSWORD))
        PreferencesUtils.saveUserPreferences(Gson().fromJson(preferences, UserPreferences::class.java))
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        return start(InstallationActivity::class.java, nextStartedActivity()!!)
    }

    fun latestDialogMessage(): CharSequence? =
        ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

    fun <T : AppCompatActivity> T.clickMenuItem(id: Int) = shadowOf(this).clickMenuItem(id)

    companion object {
        const val EMAIL = "owner@example.com"
        const val PASSWORD = "sunshine"
    }
}
