/*
 * Persists the login parameters and user preferences through Hawk, each under its own fixed key,
 * so a saved login survives app restarts until clearAll deletes it, and isKeptLogged reports
 * whether one is stored.
 */
package com.pellalia.rtone.fr.pvmeter.utils

import com.orhanobut.hawk.Hawk
import com.pellalia.rtone.fr.pvmeter.model.UserLoginParameters
import com.pellalia.rtone.fr.pvmeter.model.UserPreferences

class PreferencesUtils {

    companion object {

        private const val USER_LOGIN_PARAMS = "user_login_params_login"
        private const val USER_PREFERENCES = "user_preferences"

        fun saveUserLoginParams(userLoginParameters: UserLoginParameters) {
            Hawk.put(USER_LOGIN_PARAMS, userLoginParameters)
        }

        fun getUserLoginParams(): UserLoginParameters {
            return Hawk.get(USER_LOGIN_PARAMS)
        }

        fun saveUserPreferences(userPreferences: UserPreferences) {
            Hawk.put(USER_PREFERENCES, userPreferences)
        }

        fun getUserPreferences(): UserPreferences {
            return Hawk.get(USER_PREFERENCES)
        }

        /**
         * Deletes only the login key, so saved user preferences stay and isKeptLogged then returns
         * false.
         */
        fun clearAll() {
            Hawk.delete(USER_LOGIN_PARAMS)
        }

        fun isKeptLogged() = Hawk.contains(USER_LOGIN_PARAMS)

    }

}
