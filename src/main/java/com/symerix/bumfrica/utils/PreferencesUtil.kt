/*
 * Reads and writes strings and ints in a private SharedPreferences file, named by PREF_NAME unless
 * another name is given, using shared key constants. JvmStatic lets Java call these as static
 * methods.
 */
package com.symerix.bumfrica.utils

import android.content.Context

class PreferencesUtil {
    companion object {
        const val TOKEN = "TOKEN"
        const val UUID = "UUID"
        const val USER_AGENT = "USER_AGENT"
        const val PUSH_EVENT = "PUSH_EVENT"
        const val PERMISSION_DIALOG = "PERMISSION_DIALOG"
        const val SPLASH_PATH = "SPLASH_PATH"
        const val PREF_NAME = "WMPO_PLUS"

        @JvmStatic
        fun setPreferenceString (context: Context, key: String, value: String, prefName: String = PREF_NAME) {
            context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
                .edit()
                .putString(key, value)
                .apply()
        }

        @JvmStatic
        fun setPreferenceInt (context: Context, key: String, value: Int, prefName: String = PREF_NAME) {
            context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
                .edit()
                .putInt(key, value)
                .apply()
        }

        @JvmStatic
        fun getPreferenceString(context: Context, key: String, prefName: String = PREF_NAME): String? {
            // A missing key returns "" rather than null, just as getPreferenceInt returns 0.
            return context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getString(key, "")
        }

        @JvmStatic
        fun getPreferenceInt(context: Context, key: String, prefName: String = PREF_NAME): Int {
            return context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getInt(key, 0)
        }
    }
}
