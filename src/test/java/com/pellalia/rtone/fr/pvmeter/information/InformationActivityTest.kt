/*
 * Checks the information screen as the installation screen opens it. Its bars take the user's menu
 * colour, and the PDF guide it hands to the viewer follows the device locale.
 */
package com.pellalia.rtone.fr.pvmeter.information

import android.graphics.Color
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import com.google.gson.Gson
import com.pellalia.rtone.fr.pvmeter.AppTest
import com.pellalia.rtone.fr.pvmeter.PvMeterNavigator
import com.pellalia.rtone.fr.pvmeter.model.UserPreferences
import com.pellalia.rtone.fr.pvmeter.utils.PvColorUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import java.io.File

class InformationActivityTest : AppTest() {

    /** Opened as the installation screen opens it */
    private fun openInformation(): InformationActivity {
        // Any activity serves as the navigator's context, since only the intent it starts is used
        // afterwards.
        val installation = Robolectric.buildActivity(android.app.Activity::class.java).create().get()
        PvMeterNavigator(installation).navigateToInformationActivity(Gson().fromJson(preferences, UserPreferences::class.java))
        return start(InformationActivity::class.java, nextStartedActivity()!!)
    }

    /** The PDF view copies the asset it is given to the cache before it renders it. */
    private fun assertLoadsGuide(activity: InformationActivity, asset: String) {
        val guide = activity.assets.open(asset).readBytes()
        val handed = File(activity.cacheDir, "$asset-pdfview.pdf")
        // The copy is written asynchronously, so the test waits until the cached file has the full
        // size of the asset before comparing the bytes.
        waitUntil { handed.length() == guide.size.toLong() }
        assertArrayEquals(guide, handed.readBytes())
    }

    @Test
    fun tintsItsBarsFromThePreferencesAndLoadsTheGuide() {
        val activity = openInformation()

        val title = activity.supportActionBar!!.title as Spanned
        assertEquals(Color.WHITE, title.getSpans(0, title.length, ForegroundColorSpan::class.java).single().foregroundColor)
        // The status bar gets the darker shade that the colour utility derives from the
        // preferences' menu colour.
        assertEquals(PvColorUtils.getNewPrimaryDarkColor("#1B5E20"), activity.window.statusBarColor)
        assertLoadsGuide(activity, "RbeeSolar_smart_fr_eng.pdf")
    }

    @Test
    @Config(qualifiers = "it")
    fun anItalianDeviceGetsTheItalianGuide() {
        assertLoadsGuide(openInformation(), "RbeeSolar_smart_it_eng.pdf")
    }
}
