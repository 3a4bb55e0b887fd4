package com.drabeza.faster.sdk.analytics.model.requests

import com.drabeza.faster.sdk.extensions.systemCurrentDate
import java.util.Date

/**
 * A request as it waits in the queue; the path is relative to the base URL.
 */
data class Request(
        val method: HttpMethod,
        val path: String,
        val body: Map<String, Any?>?,
        val priority: RequestPriority,
        val createdAt: Date = systemCurrentDate()
)
