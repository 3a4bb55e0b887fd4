/*
 * A session's id, plus an optional user id, geo point and properties.
 */
package com.drabeza.faster.sdk.analytics.model

import java.util.UUID

data class Session(
        val id: UUID,
        val userId: String? = null,
        val geoPoint: String? = null,
        val properties: Map<String, Any?>? = null
)
