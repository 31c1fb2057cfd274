/*
 * Starts the app's screens from a given Context, each method building an explicit Intent for one
 * activity and launching it at once. Screens that need data receive it as Intent extras under the
 * companion keys, which the receiving activity reads back with the same constants, as
 * InformationActivity does for the preferences.
 */
package com.pellalia.rtone.fr.pvmeter

import android.content.Context
import android.content.Intent

import com.pellalia.rtone.fr.pvmeter.about.AboutActivity
import com.pellalia.rtone.fr.pvmeter.information.InformationActivity
import com.pellalia.rtone.fr.pvmeter.installation.InstallationActivity
import com.pellalia.rtone.fr.pvmeter.login.LoginActivity
import com.pellalia.rtone.fr.pvmeter.model.UserLoginParameters
import com.pellalia.rtone.fr.pvmeter.model.UserPreferences

/**
 * Class to navigate beetwen activities
 */
class PvMeterNavigator(private val mContext: Context) {

    /**
     * Extra keys shared by sender and receiver; renaming one breaks the lookup on the other side.
     */
    companion object {
        const val EXTRA_USER_PREFERENCES = "extra.user_preferences"
        const val EXTRA_USER_LOGIN_PARAMS = "extra.user_login_params"
    }

    fun navigateToAboutActivity() {
        val intent = Intent(mContext, AboutActivity::class.java)
        mContext.startActivity(intent)
    }

    fun navigateToLoginActivity() {
        val intent = Intent(mContext, LoginActivity::class.java)
        mContext.startActivity(intent)
    }

    fun navigateToInformationActivity(userPreferences: UserPreferences) {
        val intent = Intent(mContext, InformationActivity::class.java)
        intent.putExtra(EXTRA_USER_PREFERENCES, userPreferences)
        mContext.startActivity(intent)
    }

    /**
     * Both objects travel as extras in one Intent, so the installation screen receives login and
     * preferences together.
     */
    fun navigateToInstallationActivity(userLoginParameters: UserLoginParameters,
                                       userPreferences: UserPreferences) {
        val intent = Intent(mContext, InstallationActivity::class.java)
        intent.putExtra(EXTRA_USER_LOGIN_PARAMS, userLoginParameters)
        intent.putExtra(EXTRA_USER_PREFERENCES, userPreferences)
        mContext.startActivity(intent)
    }
}
