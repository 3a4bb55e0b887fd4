/*
 * Checks the storage fallback: asking for backup storage, with backup disallowed and no external
 * storage permission, yields internal storage.
 */
package com.drabeza.faster.sdk

import android.content.pm.ApplicationInfo
import com.drabeza.faster.sdk.services.storage.InternalStorageService
import com.drabeza.faster.sdk.services.storage.StorageService
import com.drabeza.faster.sdk.services.storage.StorageType
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageServiceTest {

    @Test
    fun backupFallsBackThroughExternalToInternalStorage() {
        val context = RuntimeEnvironment.getApplication()
        // Clears only FLAG_ALLOW_BACKUP, the bit BackupStorageService reads into permission, and
        // leaves the other flags as they were.
        context.applicationInfo.flags = context.applicationInfo.flags and ApplicationInfo.FLAG_ALLOW_BACKUP.inv()

        // No backup allowed, no external storage permission granted.
        assertTrue(StorageService.getInstance(context).take(StorageType.BACKUP) is InternalStorageService)
    }
}
