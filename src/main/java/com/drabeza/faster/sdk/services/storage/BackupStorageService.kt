/*
 * Stores string values in private shared preferences. After every put or remove it tells Android's
 * BackupManager that data changed, so the backup service can schedule a backup. permission mirrors
 * the manifest's allowBackup flag.
 */
package com.drabeza.faster.sdk.services.storage

import android.app.backup.BackupManager
import android.content.Context
import android.content.pm.ApplicationInfo
import com.drabeza.faster.sdk.configuration.FasterConfiguration
import com.drabeza.faster.sdk.util.Log

/**
 * The Backup Storage Service: preferences that Android's backup keeps, told of each change.
 * Without permission when the app does not allow backup.
 */
internal class BackupStorageService(context: Context) : Storage<String> {

    private val preferences = context.getSharedPreferences(FasterConfiguration.BACKUP_PREFERENCES, Context.MODE_PRIVATE)
    private val backupManager = BackupManager(context)

    /**
     * Read once at construction, so a later change to the flag is not seen.
     */
    val permission: Boolean = context.applicationInfo.flags and ApplicationInfo.FLAG_ALLOW_BACKUP != 0

    init {
        Log.config("Service loaded: Backup Storage")
    }

    override fun get(key: String): String? = preferences.getString(key, null)

    override fun put(key: String, data: String) {
        preferences.edit().putString(key, data).apply()
        backupManager.dataChanged()
    }

    override fun remove(key: String) {
        preferences.edit().remove(key).apply()
        backupManager.dataChanged()
    }
}
