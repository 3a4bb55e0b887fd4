package com.drabeza.faster.sdk.analytics.model

/**
 * An event as the app describes it; EventService adds the device, session and times.
 */
data class Event(
        val name: String,
        val revision: Int,
        val dimensions: Map<String, Any>
)
