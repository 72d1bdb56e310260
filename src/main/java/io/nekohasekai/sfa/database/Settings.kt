/*
 * Reads and writes settings in the "settings" shared preferences, looked up through Application on
 * every access. The setter's apply() updates memory at once and writes to disk later.
 */
package io.nekohasekai.sfa.database

import android.content.Context
import io.nekohasekai.sfa.Application

object Settings {
    private val preferences get() = Application.application.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** The id of the profile that BoxService starts; -1 when none is selected. */
    var selectedProfile: Long
        get() = preferences.getLong("selected_profile", -1L)
        set(value) = preferences.edit().putLong("selected_profile", value).apply()
}
