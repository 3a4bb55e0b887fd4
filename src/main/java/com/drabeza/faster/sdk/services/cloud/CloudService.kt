/*
 * Hands out a random per-app id kept in BACKUP storage, creating it on the first call while backup
 * is allowed.
 */
package com.drabeza.faster.sdk.services.cloud

import android.content.Context
import com.drabeza.faster.sdk.configuration.FeatureConfiguration
import com.drabeza.faster.sdk.services.storage.StorageService
import com.drabeza.faster.sdk.services.storage.StorageType
import java.util.UUID

/**
 * An id kept in backup storage, so that Android's backup brings it back after a reinstall or on
 * a new phone. None when the app turned cloud-id backup off.
 */
class CloudService internal constructor(
        context: Context,
        private val featureConfiguration: FeatureConfiguration,
        private val storageService: StorageService
) {
    fun getCloudId(): String? {
        // Turning backup off only hides the id; one already stored stays in backup storage.
        if (!featureConfiguration.allowCloudIdBackup) {
            return null
        }

        // Later calls return the stored id, so it changes only if backup storage loses it.
        return storageService.get(StorageType.BACKUP, CLOUD_ID_KEY)
                ?: UUID.randomUUID().toString().also { storageService.put(StorageType.BACKUP, CLOUD_ID_KEY, it) }
    }

    private companion object {
        const val CLOUD_ID_KEY = "faster_cloud_id"
    }
}
