/*
 * The body that updates an existing device. It carries only the fields that may change after
 * install, each key prefixed with device, plus the device id and both the phone time and the NTP
 * time.
 */
package com.drabeza.faster.sdk.analytics.model.requests

import com.drabeza.faster.sdk.util.filterNotNullValues
import java.util.Date
import java.util.UUID

data class UpdateDeviceRequestBody(
        val id: UUID,
        val deviceSystemVersion: String?,
        val deviceAppVersion: String?,
        val deviceSdkVersion: String,
        val devicePushToken: String?,
        val deviceCloudId: String?,
        val deviceCarrierId: String?,
        val deviceTimezone: String,
        val deviceLanguage: String,
        val deviceProperties: Map<String, Any?>?,
        val timestamp: Date,
        val timezoneTimestamp: Date?
) {
    /**
     * Null-valued entries are dropped, so a push token or cloud id that became null is left out of
     * the body instead of being sent as null. The id, SDK version, timezone, language and
     * timestamp are always present.
     */
    fun toMap(): Map<String, Any?> = mapOf(
            "id" to id,
            "deviceSystemVersion" to deviceSystemVersion,
            "deviceAppVersion" to deviceAppVersion,
            "deviceSdkVersion" to deviceSdkVersion,
            "devicePushToken" to devicePushToken,
            "deviceCloudId" to deviceCloudId,
            "deviceCarrierId" to deviceCarrierId,
            "deviceTimezone" to deviceTimezone,
            "deviceLanguage" to deviceLanguage,
            "deviceProperties" to deviceProperties,
            "timestamp" to timestamp,
            "timezoneTimestamp" to timezoneTimestamp
    ).filterNotNullValues()
}
