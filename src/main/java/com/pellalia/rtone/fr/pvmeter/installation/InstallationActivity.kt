/*
 * Hosts three tab screens behind a bottom navigation bar, with a tool bar styled from the user's
 * menu color. onCreate reads the login parameters and preferences from the launching intent.
 * initView then styles the tool bar, builds each fragment once, wires the bar and shows the
 * installation screen. Every tab switch goes through navigateToFragment, which replaces the
 * content frame and records the shown fragment as the target of the refresh menu action. The
 * consumption tab opens only when the shared InstallationViewModel's device has energy use
 * enabled. The home button logs out.
 */
package com.pellalia.rtone.fr.pvmeter.installation

import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import com.pellalia.rtone.fr.pvmeter.PvMeterNavigator
import com.pellalia.rtone.fr.pvmeter.R
import com.pellalia.rtone.fr.pvmeter.installation.consumption.ConsumptionFragment
import com.pellalia.rtone.fr.pvmeter.installation.graphics.GraphicsFragment
import com.pellalia.rtone.fr.pvmeter.installation.installation.InstallationFragment
import com.pellalia.rtone.fr.pvmeter.model.UserLoginParameters
import com.pellalia.rtone.fr.pvmeter.model.UserPreferences
import com.pellalia.rtone.fr.pvmeter.utils.PreferencesUtils
import com.pellalia.rtone.fr.pvmeter.utils.PvColorUtils

class InstallationActivity : AppCompatActivity() {

    private lateinit var installationFragment: InstallationFragment
    private lateinit var graphicsFragment: GraphicsFragment
    private lateinit var consumptionFragment: ConsumptionFragment
    /**
     * Set on every navigateToFragment call and read by refresh(), so the refresh action always
     * reaches the screen now in the frame.
     */
    private lateinit var refreshableFragment: IRefreshable
    private lateinit var userLoginParameters: UserLoginParameters
    private lateinit var userPreferences: UserPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_installation)
        // Both extras must be present; without them initView is skipped and the lateinit fields
        // stay unassigned.
        if (intent.hasExtra(PvMeterNavigator.EXTRA_USER_LOGIN_PARAMS) && intent.hasExtra(PvMeterNavigator.EXTRA_USER_PREFERENCES)) {
            userLoginParameters = intent.getParcelableExtra(PvMeterNavigator.EXTRA_USER_LOGIN_PARAMS)
            userPreferences = intent.getParcelableExtra(PvMeterNavigator.EXTRA_USER_PREFERENCES)
            initView()
        }
    }

    private fun initView() {
        // Order matters: updateToolBar reads userPreferences, and the first screen can only be
        // shown after initFragment has created it.
        updateToolBar()
        initFragment()
        initBottomNavigationMenu()
        manuallyInitFirstFragment()
    }

    private fun initFragment() {
        // Each fragment is created once and the same instance is put back into the frame on every
        // tab switch.
        installationFragment = InstallationFragment.newInstance()
        graphicsFragment = GraphicsFragment.newInstance()
        consumptionFragment = ConsumptionFragment.newInstance()
    }

    /**
     * Updates the tool bar with the lock icon and, when a menu color is set, the user's colors.
     */
    private fun updateToolBar() {

        val actionBar = supportActionBar
        actionBar?.setHomeAsUpIndicator(R.drawable.lock_icon)
        actionBar?.setDisplayHomeAsUpEnabled(true)

        // With no menu color only the lock icon is set; the background, title and status bar keep
        // their defaults.
        if (userPreferences.menuColor == null) {
            return
        }
        actionBar?.setBackgroundDrawable(ColorDrawable(PvColorUtils.getNewPrimaryColor(userPreferences.menuColor)))

        // Sets the title for the installation screen shown at startup.
        updateTitle(resources.getString(R.string.installation_bottom_menu_installation))

        // The status bar color can only be set from Lollipop on, and the flag lets the window draw
        // the bar background itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = PvColorUtils.getNewPrimaryDarkColor(userPreferences.menuColor!!)
        }
    }

    /**
     * Updates the title of the activity for the tool bar.
     */
    private fun updateTitle(title: String) {
        // On a dark menu color the whole title is colored white and the lock icon swapped for its
        // white variant; on a light color the title is set as it is.
        if (!PvColorUtils.isLight(userPreferences.menuColor)) {
            val s = SpannableString(title)
            s.setSpan(ForegroundColorSpan(Color.WHITE), 0, s.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            supportActionBar?.title = s
            supportActionBar?.setHomeAsUpIndicator(R.drawable.lock_white_icon)
        } else {
            supportActionBar?.title = title
        }
    }

    private fun manuallyInitFirstFragment() {
        navigateToFragment(installationFragment)
    }

    private fun initBottomNavigationMenu() {
        val bottomNavigationMenu = findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // The returned value decides whether the tapped item is shown as selected; only the
        // consumption case can return false.
        bottomNavigationMenu.setOnNavigationItemSelectedListener { item ->
            var success = true
            when (item.itemId) {
                R.id.action_installation -> {
                    updateTitle(resources.getString(R.string.installation_bottom_menu_installation))
                    navigateToFragment(installationFragment)
                }
                R.id.action_graphic -> {
                    updateTitle(resources.getString(R.string.installation_bottom_menu_graphic))
                    navigateToFragment(graphicsFragment)
                }
                R.id.action_consumption -> {
                    // The title changes only after the switch succeeds, so a refused tap keeps the
                    // current screen and title.
                    success = setCurrentScreenToConsumptionScreenIfPossible()
                    if (success) {
                        updateTitle(resources.getString(R.string.installation_bottom_menu_consumption))
                    }
                }
            }
            success
        }
    }

    private fun setCurrentScreenToConsumptionScreenIfPossible(): Boolean {
        // Uses the device value the activity-scoped view model holds right now, so a device not
        // yet loaded counts as disabled.
        val installationViewModel = ViewModelProviders.of(this).get(InstallationViewModel::class.java)
        val deviceResource = installationViewModel.device.value
        // A null resource, null data or a false flag all lead to the dialog instead of navigation.
        if (deviceResource?.data?.energyUseEnabled == true) {
            navigateToFragment(consumptionFragment)
            return true
        } else {
            displayOptionDisabledDialog()
            return false
        }
    }

    private fun displayOptionDisabledDialog() {
        val alertDialogBuilder = AlertDialog.Builder(this)

        alertDialogBuilder.setMessage(R.string.option_disabled_dialog_content)
        // Positive starts an email, neutral opens the information screen with the user's
        // preferences, negative just cancels.
        alertDialogBuilder.setPositiveButton(R.string.email_button) { _: DialogInterface, _: Int -> openEmail() }
        alertDialogBuilder.setNeutralButton(R.string.info_button) { _: DialogInterface, _: Int -> openMoreInformation() }
        alertDialogBuilder.setNegativeButton(R.string.cancel_button) { dialog: DialogInterface, _: Int -> dialog.cancel() }

        val mAlertDialog = alertDialogBuilder.create()
        mAlertDialog.show()
    }

    private fun openMoreInformation() {
        val navigator = PvMeterNavigator(this)
        navigator.navigateToInformationActivity(userPreferences)
    }

    private fun openEmail() {
        val i = Intent(Intent.ACTION_SEND)
        i.type = "plain/text"
        i.putExtra(Intent.EXTRA_EMAIL, arrayOf(resources.getString(R.string.email_dest)))
        i.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.email_subject))
        i.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.email_content))
        // The recipient, subject and body all come from string resources; a chooser lets the user
        // pick the app.
        startActivity(Intent.createChooser(i, resources.getString(R.string.email_chooser)))
    }

    private fun navigateToFragment(selectedFragment: Fragment?) {
        // The argument must implement IRefreshable, otherwise the cast throws before any
        // transaction begins.
        refreshableFragment = selectedFragment as IRefreshable
        val transaction = supportFragmentManager.beginTransaction()
        // replace removes whatever is in the frame, so only one tab screen is attached at a time.
        transaction.replace(R.id.frame_layout, selectedFragment)
        transaction.commit()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        // A dark menu color gets the white icon menu so icons stay readable on the tinted bar.
        if (!PvColorUtils.isLight(userPreferences.menuColor)) {
            inflater.inflate(R.menu.installation_white_menu, menu)
        } else {
            inflater.inflate(R.menu.installation_menu, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {

            // The home button shows the lock icon and acts as logout, not up navigation.
            android.R.id.home -> {
                logout()
                true
            }

            R.id.action_refresh -> {
                refresh()
                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    private fun logout() {
        // Preferences are cleared before the login screen opens, and finish removes this activity
        // from the back stack.
        PreferencesUtils.clearAll()
        val navigator = PvMeterNavigator(this)
        navigator.navigateToLoginActivity()
        finish()
    }

    private fun refresh() {
        // Reaches the fragment last passed to navigateToFragment.
        refreshableFragment.refresh()
    }
}
