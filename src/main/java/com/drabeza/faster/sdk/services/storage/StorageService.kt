/*
 * Single entry point that owns one instance of each storage backend and routes each get, put or
 * remove to the first usable one. All four backends are built when the singleton is first
 * requested.
 */
package com.drabeza.faster.sdk.services.storage

import android.content.Context
import java.io.IOException

internal class StorageService private constructor(context: Context) {

    private val internalStorage   = InternalStorageService(context)
    private val sharedStorage     = SharedPreferencesService(context)
    private val externalStorage   = ExternalStorageService(context)
    private val backupStorage     = BackupStorageService(context)

    /**
     * Falls back from BACKUP to EXTERNAL to INTERNAL to SHARED; asking for BACKUP with backup
     * unavailable and external storage unmounted yields internalStorage. Because
     * internalStorage.permission is always true, only a direct SHARED request can reach the throw.
     */
    fun take(storageType: StorageType): Storage<String> {
        return when (storageType) {
            StorageType.BACKUP       -> if (backupStorage.permission)      backupStorage     else take(StorageType.EXTERNAL)
            StorageType.EXTERNAL     -> if (externalStorage.permission)    externalStorage   else take(StorageType.INTERNAL)
            StorageType.INTERNAL     -> if (internalStorage.permission)    internalStorage   else take(StorageType.SHARED)
            StorageType.SHARED       -> if (sharedStorage.permission)      sharedStorage     else throw IllegalStateException("No available storage service")
        }
    }

    @Throws(IOException::class)
    fun get(storageType: StorageType, key: String): String? {
        return take(storageType).get(key)
    }

    fun put(storageType: StorageType, key: String, data: String) {
        take(storageType).put(key, data)
    }

    fun remove(storageType: StorageType, key: String) {
        take(storageType).remove(key)
    }

    companion object {
        private var instance: StorageService? = null

        @Synchronized
        internal fun getInstance(context: Context): StorageService {
            instance = instance ?: StorageService(context)
            return instance!!
        }
    }
}
