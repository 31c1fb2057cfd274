/*
 * Runs the login screen: the sign-in button copies the typed email and password into one shared
 * UserLoginParameters and asks UserViewModel to load the user. That user result goes to
 * handleUserDataChange, which on success asks UserPreferencesViewModel for preferences using the
 * same parameters. A preferences success stores both the login parameters and the preferences
 * through PreferencesUtils, opens the installation screen and finishes this one. Loading states
 * show a progress view and hide the keyboard, errors open a dialog, and missing input marks the
 * blank field. When PreferencesUtils reports a kept login, onCreate skips the form and goes
 * straight on with the stored values.
 */
package com.pellalia.rtone.fr.pvmeter.login

import android.Manifest.permission.READ_CONTACTS
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager

import com.pellalia.rtone.fr.pvmeter.PvMeterNavigator
import com.pellalia.rtone.fr.pvmeter.R
import com.pellalia.rtone.fr.pvmeter.model.Status
import com.pellalia.rtone.fr.pvmeter.model.User
import com.pellalia.rtone.fr.pvmeter.model.UserLoginParameters
import com.pellalia.rtone.fr.pvmeter.model.UserPreferences
import com.pellalia.rtone.fr.pvmeter.repository.Resource
import com.pellalia.rtone.fr.pvmeter.utils.PreferencesUtils

import kotlinx.android.synthetic.main.activity_login.*

/**
 * A login screen that offers login via email/password.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var userViewModel: UserViewModel
    private lateinit var userPreferencesViewModel: UserPreferencesViewModel
    // A single instance starts blank and is changed in place by the click listener, so both
    // success handlers read the values typed at the last click.
    private var userLoginParameters = UserLoginParameters("","")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        sign_in_button.setOnClickListener(loginButtonClickListener)
        // The typed login outlives a recreation, so a login result delivered again to the new
        // screen fetches and stores the preferences of that login.
        savedInstanceState?.getParcelable<UserLoginParameters>(PvMeterNavigator.EXTRA_USER_LOGIN_PARAMS)?.let { userLoginParameters = it }

        // Get the ViewModel.
        userViewModel = ViewModelProviders.of(this).get(UserViewModel::class.java)

        // Create a user observer
        val userObserver = Observer<Resource<User>> { user ->
            handleUserDataChange(user!!)
        }
        // Observe the LiveData, passing in this activity as the LifecycleOwner and the observer.
        userViewModel.getUser().observe(this, userObserver)

        // Get the ViewModel.
        userPreferencesViewModel = ViewModelProviders.of(this).get(UserPreferencesViewModel::class.java)

        // Create a user preferences observer
        val preferencesObserver = Observer<Resource<UserPreferences>> { userPreferences ->
            handleUserPreferencesDataChange(userPreferences!!)
        }
        // Observe the LiveData, passing in this activity as the LifecycleOwner and the observer.
        userPreferencesViewModel.preferences.observe(this, preferencesObserver)

        // Both observers are already registered when this check runs, and finish() ends the
        // activity before the form is ever used.
        if (PreferencesUtils.isKeptLogged()) {
            PvMeterNavigator(this)
                .navigateToInstallationActivity(PreferencesUtils.getUserLoginParams(),
                    PreferencesUtils.getUserPreferences())
            finish()
        }
    }

    // The whole parameters object is written, password included, under the same key onCreate reads
    // it back from.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(PvMeterNavigator.EXTRA_USER_LOGIN_PARAMS, userLoginParameters)
    }

    // The observer passes the value with !!, so a null Resource reaching it throws before this
    // method runs.
    private fun handleUserDataChange(user: Resource<User>) {
        when (user.status) {
            Status.LOADING -> {
                showProgress(true)
                hideKeyboard()
            }
            // An ERROR without a message hides the progress view but shows no dialog.
            Status.ERROR -> {
                // Display error message
                user.message?.let { error ->
                    displayError(error)
                }
                showProgress(false)
            }
            // The progress view is left showing, because the preferences request that starts next
            // keeps the screen busy until its own result arrives.
            Status.SUCCESS -> {
                // Now fetch user preferences as user is connected
                userPreferencesViewModel.loadPreferences(userLoginParameters)
            }
            // Progress and keyboard are left as they are, so only the field marker changes.
            Status.PARAMS_NOT_READY -> {
                // Display error message on related input text layout
                user.message?.let { paramNotReadyError ->
                    displayFormNotReady(paramNotReadyError)
                }
            }
        }
    }

    private fun handleUserPreferencesDataChange(userPreferences: Resource<UserPreferences>) {
        when (userPreferences.status) {
            Status.LOADING -> {
                showProgress(true)
                hideKeyboard()
            }
            // Unlike the user handler, this branch needs a non-null message, since it is read with
            // !!.
            Status.ERROR -> {
                // Display error message
                displayError(userPreferences.message!!)
                showProgress(false)
            }
            // The login parameters are saved even when data is null, but storing preferences,
            // navigating and finishing happen only when data is present.
            Status.SUCCESS -> {
                // Persist user login parameters
                PreferencesUtils.saveUserLoginParams(userLoginParameters)
                // Persist installation preferences
                userPreferences.data?.let {
                    PreferencesUtils.saveUserPreferences(it)
                    // Finally navigate to the next activity
                    PvMeterNavigator(this@LoginActivity)
                        .navigateToInstallationActivity(userLoginParameters, it)
                    finish()
                }
            }
            Status.PARAMS_NOT_READY -> {
                // Display error message on related input text layout
                userPreferences.message?.let { paramNotReadyError ->
                    displayFormNotReady(paramNotReadyError)
                }
            }
        }
    }

    // Only these two codes are recognised, and any other string leaves the form unchanged. The
    // error is set on the matching field and focus moves there.
    private fun displayFormNotReady(error: String) {
        when (error) {
            "password_required" -> {
                password.error = resources.getString(R.string.cannot_be_blank)
                password.requestFocus()
            }
            "email_required" -> {
                email.error = resources.getString(R.string.cannot_be_blank)
                email.requestFocus()
            }
        }
    }

    // Each field's window token is tried in turn, with no flags, so the keyboard closes whichever
    // field opened it.
    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(password.windowToken, 0)
        imm.hideSoftInputFromWindow(email.windowToken, 0)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.login_menu, menu)
        return true
    }

    // The OK button's listener is empty, and the dialog closes on its own when a button is tapped.
    private fun displayError(errorMessage: String) {
        val alertDialog = AlertDialog.Builder(this)
            .setMessage(errorMessage)
            .setPositiveButton(android.R.string.ok) { _, _ -> }
            .create()
        alertDialog.show()
    }

    // The about branch returns true directly from the function, and every other item goes to the
    // default handling.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_about -> {
                val pvMeterNavigator = PvMeterNavigator(this)
                pvMeterNavigator.navigateToAboutActivity()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun populateAutoComplete() {
        if (!mayRequestContacts()) {
            return
        }
    }

    // Returns true when contacts can be read without asking: before API 23, where permissions are
    // granted at install, or when the permission is already held. Otherwise it starts the request
    // path and returns false, so the caller stops.
    private fun mayRequestContacts(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }
        if (checkSelfPermission(READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        if (shouldShowRequestPermissionRationale(READ_CONTACTS)) {
            Snackbar.make(email, R.string.permission_rationale, Snackbar.LENGTH_INDEFINITE)
                .setAction(android.R.string.ok, { requestPermissions(arrayOf(READ_CONTACTS), REQUEST_READ_CONTACTS) })
        } else {
            requestPermissions(arrayOf(READ_CONTACTS), REQUEST_READ_CONTACTS)
        }
        return false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions:  Array<String>,
        grantResults: IntArray) {
        if (requestCode == REQUEST_READ_CONTACTS) {
            // Only a result holding exactly one granted entry runs the autocomplete step again.
            if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                populateAutoComplete()
            }
        }
    }

    // The property initialiser runs when the activity is built, so the listener exists before
    // onCreate attaches it. Fields are read at click time, not as the user types.
    private val loginButtonClickListener = View.OnClickListener { _ ->
        userLoginParameters.email = email.text.toString()
        userLoginParameters.password = password.text.toString()

        userViewModel.loadUser(userLoginParameters)
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    private fun showProgress(show: Boolean) {
        // Disabling the button during loading keeps a second click from starting another request
        // for the same login.
        login_progress.visibility = if (show) View.VISIBLE else View.GONE
        login_form_container.visibility = if (show) View.GONE else View.VISIBLE
        sign_in_button.isEnabled = !show
    }

    companion object {

        /**
         * This request code is matched in onRequestPermissionsResult to pick out the contacts
         * request.
         */
        private const val REQUEST_READ_CONTACTS = 0
    }
}
