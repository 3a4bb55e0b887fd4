/*
 * Gives analytics a stable device id and its stored DeviceData. Construction picks the id and
 * writes it to both stores. The data is parsed from JSON on every read, and device joins id and
 * data once data exists.
 */
package com.drabeza.faster.sdk.analytics.persistence

import android.content.Context
import com.drabeza.faster.sdk.analytics.model.Device
import com.drabeza.faster.sdk.analytics.model.DeviceData
import com.drabeza.faster.sdk.services.storage.StorageService
import com.drabeza.faster.sdk.services.storage.StorageType
import com.squareup.moshi.Moshi
import java.util.UUID

/**
 * The device's id and data. The id is kept in external storage where it may be (so it outlives
 * the app), else internally; the data is kept internally, so a fresh install starts without it.
 */
class DeviceStore internal constructor(
        context: Context,
        private val storageService: StorageService,
        moshi: Moshi
) {
    private val adapter = moshi.adapter(DeviceData::class.java)

    /**
     * True when this install had stored no device data when the SDK started.
     */
    val isNewInstall: Boolean = storageService.get(StorageType.INTERNAL, DATA_KEY) == null

    /**
     * The id comes from the internal copy first, then the external one, else a fresh random UUID;
     * a stored value that isn't a UUID makes fromString throw. An id restored from external
     * storage without stored data still counts as a new install, because isNewInstall checks only
     * the data.
     */
    val id: UUID = (storageService.get(StorageType.INTERNAL, ID_KEY) ?: storageService.get(StorageType.EXTERNAL, ID_KEY))
            ?.let { UUID.fromString(it) }
            ?: UUID.randomUUID()

    /**
     * Writing to both stores on every start copies an id found in only one store into the other.
     */
    init {
        storageService.put(StorageType.INTERNAL, ID_KEY, id.toString())
        storageService.put(StorageType.EXTERNAL, ID_KEY, id.toString())
    }

    var data: DeviceData?
        get() = storageService.get(StorageType.INTERNAL, DATA_KEY)?.let { adapter.fromJson(it) }
        set(value) {
            if (value == null) {
                storageService.remove(StorageType.INTERNAL, DATA_KEY)
            } else {
                storageService.put(StorageType.INTERNAL, DATA_KEY, adapter.toJson(value))
            }
        }

    /**
     * Null until data has been stored at least once.
     */
    val device: Device?
        get() = data?.let { Device(id, it, isNewInstall) }

    private companion object {
        const val ID_KEY = "faster_device_id"
        const val DATA_KEY = "faster_device_data"
    }
}
