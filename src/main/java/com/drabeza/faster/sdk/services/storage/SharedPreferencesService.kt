/*
 * Stores string values in the app's private local preferences file and never notifies backup.
 * permission is fixed at true, unlike the backup store's flag-based value.
 */
package com.drabeza.faster.sdk.services.storage

import android.content.Context
import com.drabeza.faster.sdk.configuration.FasterConfiguration
import com.drabeza.faster.sdk.util.Log

/**
 * The Shared Preferences Storage Service
 *
 */
internal class SharedPreferencesService(context: Context) : Storage<String> {

    private val preferences = context.getSharedPreferences(FasterConfiguration.LOCAL_PREFERENCES, Context.MODE_PRIVATE)

    val permission: Boolean = true

    init {
        Log.config("Service loaded: Shared Preferences Storage")
    }

    override fun get(key: String): String? = preferences.getString(key, null)

    override fun put(key: String, data: String) {
        // apply updates the in-memory value at once, so a following get sees it, and writes to
        // disk in the background.
        preferences.edit().putString(key, data).apply()
    }

    override fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }
}
