/*
 * Pairs each endpoint path with its HTTP verb; SessionService and EventService build their Request
 * objects from these.
 */
package com.drabeza.faster.sdk.services.http

import com.drabeza.faster.sdk.analytics.model.requests.HttpMethod

/**
 * The backend's endpoints, relative to the base URL.
 */
object FasterServerAPI {
    val CREATE_DEVICE_METHOD = HttpMethod.POST
    val UPDATE_DEVICE_METHOD = HttpMethod.PUT

    const val CREATE_SESSION_PATH = "v1/session"
    val CREATE_SESSION_METHOD = HttpMethod.POST
    /**
     * {id} is replaced with the session id before the request is queued.
     */
    const val UPDATE_SESSION_PATH = "v1/session/{id}"
    val UPDATE_SESSION_METHOD = HttpMethod.PUT

    const val CREATE_EVENTS_PATH = "v1/event"
    val CREATE_EVENTS_METHOD = HttpMethod.POST
}
