/*
 * Holds the phone and app facts sent with a device; the nullable fields are those the phone or the
 * app may lack.
 */
package com.drabeza.faster.sdk.analytics.model

/**
 * What is collected from the phone, plus what the app sets (push token, properties).
 */
data class DeviceData(
        val platform: String,
        val appVersion: String?,
        val system: String,
        val systemVersion: String?,
        val manufacturer: String?,
        val deviceModel: String?,
        val sdkVersion: String,
        val vendorId: String?,
        val advertisingId: String?,
        val cloudId: String?,
        val carrierId: String?,
        val timezone: String,
        val language: String,
        val pushToken: String? = null,
        val properties: Map<String, Any?>? = null
) {
    /**
     * Drops id and isNewInstall from a Device: DeviceData(Device(id, d, true)) equals d, because
     * every field is copied back in declaration order.
     */
    constructor(device: Device) : this(
            device.platform, device.appVersion, device.system, device.systemVersion, device.manufacturer,
            device.deviceModel, device.sdkVersion, device.vendorId, device.advertisingId, device.cloudId,
            device.carrierId, device.timezone, device.language, device.pushToken, device.properties
    )
}
