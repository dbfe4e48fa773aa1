/*
 * Thin access to SharedPreferences through AppHolder's Application, plus the install time read
 * from the package manager. The prefs file is looked up on every call, so AppHolder.init must run
 * before any use.
 */
package util

import android.content.Context
import android.content.SharedPreferences
import platform.AppHolder

/** The host app's SharedPreferences. */
class AppPrefs private constructor() {
    private val prefs: SharedPreferences
        get() = AppHolder.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    /**
     * A stored null also falls back to default.
     */
    fun getString(key: String, default: String): String = prefs.getString(key, default) ?: default

    fun putString(key: String, value: String) {
        // apply writes to disk in the background; the next read already sees the new value.
        prefs.edit().putString(key, value).apply()
    }

    /** A mutable copy of the stored set, so that callers may change it and put it back. */
    fun getStringSet(key: String, default: Set<String>): MutableSet<String> =
        LinkedHashSet(prefs.getStringSet(key, default) ?: default)

    fun putStringSet(key: String, value: Set<String>) {
        prefs.edit().putStringSet(key, value).apply()
    }

    companion object {
        /**
         * A single eager instance; it holds no state of its own, so one object is enough.
         */
        private val instance = AppPrefs()

        fun getInstance() = instance

        /** When the host app was first installed, in ms. */
        fun installTime(): Long {
            val app = AppHolder.getApplication()
            // Under Robolectric this is whatever value was set on the package info.
            return app.packageManager.getPackageInfo(app.packageName, 0).firstInstallTime
        }
    }
}
