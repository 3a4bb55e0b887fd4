/*
 * Pairs stored DeviceData with the device id and a flag saying whether this install is new. Each
 * data field is forwarded through a getter, so callers read a single object.
 */
package com.drabeza.faster.sdk.analytics.model

import java.util.UUID

data class Device(
        val id: UUID,
        val data: DeviceData,
        val isNewInstall: Boolean
) {
    /**
     * The getters read through data on every call, so a Device always reflects exactly the
     * DeviceData it was built with.
     */
    val platform get() = data.platform
    val appVersion get() = data.appVersion
    val system get() = data.system
    val systemVersion get() = data.systemVersion
    val manufacturer get() = data.manufacturer
    val deviceModel get() = data.deviceModel
    val sdkVersion get() = data.sdkVersion
    val vendorId get() = data.vendorId
    val advertisingId get() = data.advertisingId
    val cloudId get() = data.cloudId
    val carrierId get() = data.carrierId
    val pushToken get() = data.pushToken
    val timezone get() = data.timezone
    val language get() = data.language
    val properties get() = data.properties
}
