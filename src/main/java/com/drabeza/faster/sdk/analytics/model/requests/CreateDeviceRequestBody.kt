/*
 * Flattens a new device and its first session into one request body. It carries the device facts,
 * the session's id, geo point and properties, whether the session began in the background, the
 * user, whether to track the install, and both the phone time and the NTP time.
 */
package com.drabeza.faster.sdk.analytics.model.requests

import com.drabeza.faster.sdk.util.filterNotNullValues
import java.util.Date
import java.util.UUID

data class CreateDeviceRequestBody(
        val id: UUID,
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
        val pushToken: String?,
        val timezone: String,
        val language: String,
        val properties: Map<String, Any?>?,
        val sessionId: UUID,
        val sessionGeoPoint: String?,
        val sessionProperties: Map<String, Any?>?,
        val createdInBackground: Boolean,
        val userId: String?,
        val trackInstall: Boolean,
        val timestamp: Date,
        val timezoneTimestamp: Date?
) {
    /**
     * Keys match the field names. filterNotNullValues leaves out every entry whose value is null,
     * so optional fields the phone lacked are absent rather than sent as null. The booleans and
     * non-null strings always appear, while timezoneTimestamp is absent whenever it is null.
     */
    fun toMap(): Map<String, Any?> = mapOf(
            "id" to id,
            "platform" to platform,
            "appVersion" to appVersion,
            "system" to system,
            "systemVersion" to systemVersion,
            "manufacturer" to manufacturer,
            "deviceModel" to deviceModel,
            "sdkVersion" to sdkVersion,
            "vendorId" to vendorId,
            "advertisingId" to advertisingId,
            "cloudId" to cloudId,
            "carrierId" to carrierId,
            "pushToken" to pushToken,
            "timezone" to timezone,
            "language" to language,
            "properties" to properties,
            "sessionId" to sessionId,
            "sessionGeoPoint" to sessionGeoPoint,
            "sessionProperties" to sessionProperties,
            "createdInBackground" to createdInBackground,
            "userId" to userId,
            "trackInstall" to trackInstall,
            "timestamp" to timestamp,
            "timezoneTimestamp" to timezoneTimestamp
    ).filterNotNullValues()
}
