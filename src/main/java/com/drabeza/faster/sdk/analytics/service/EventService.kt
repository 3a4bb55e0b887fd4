/*
 * Turns each app Event into a flat map and adds the device id, the current session, the user and
 * the times. The map then goes into a DispatchBuffer, which calls back with a batch of such maps.
 * Each batch becomes one NORMAL-priority POST queued for sending.
 */
package com.drabeza.faster.sdk.analytics.service

import com.drabeza.faster.sdk.analytics.model.Event
import com.drabeza.faster.sdk.analytics.model.requests.Request
import com.drabeza.faster.sdk.analytics.model.requests.RequestPriority
import com.drabeza.faster.sdk.analytics.persistence.DeviceStore
import com.drabeza.faster.sdk.extensions.systemCurrentDate
import com.drabeza.faster.sdk.services.http.FasterServerAPI
import com.drabeza.faster.sdk.services.lifecycle.LifecycleService
import com.drabeza.faster.sdk.services.lifecycle.LifecycleState
import com.drabeza.faster.sdk.services.ntp.NtpService
import com.drabeza.faster.sdk.services.queue.PersistentRequestQueue
import com.drabeza.faster.sdk.util.DispatchBuffer
import com.drabeza.faster.sdk.util.filterNotNullValues

/**
 * Records events with their device, session, user and times; the buffer hands them on in
 * batches, and each batch is queued as one request.
 */
class EventService internal constructor(
        private val deviceStore: DeviceStore,
        private val sessionService: SessionService,
        private val ntpService: NtpService,
        private val queue: PersistentRequestQueue,
        private val lifecycleService: LifecycleService
) {
    /**
     * Each batch is wrapped as an events entry; NORMAL priority means batches wait behind HIGH
     * session requests and are dropped after three days unsent.
     */
    private val buffer = DispatchBuffer<Map<String, Any?>>(lifecycleService, dispatchHandler = { events ->
        queue.add(Request(
                FasterServerAPI.CREATE_EVENTS_METHOD,
                FasterServerAPI.CREATE_EVENTS_PATH,
                mapOf("events" to events),
                RequestPriority.NORMAL
        ))
    })

    fun register(event: Event) {
        // current() creates a session and queues its request when none is stored, so registering
        // an event can also queue a session request first.
        val session = sessionService.current()

        // timestamp is the phone clock and timezoneTimestamp the NTP time. A null NTP time or null
        // user id is dropped from the map. inBackground reflects the state at registration, not at
        // sending.
        buffer.put(mapOf(
                "name" to event.name,
                "revision" to event.revision,
                "dimensions" to event.dimensions,
                "deviceId" to deviceStore.id,
                "sessionId" to session.id,
                "userId" to session.userId,
                "timestamp" to systemCurrentDate(),
                "timezoneTimestamp" to ntpService.now(),
                "inBackground" to (lifecycleService.state == LifecycleState.BACKGROUND)
        ).filterNotNullValues())
    }
}
