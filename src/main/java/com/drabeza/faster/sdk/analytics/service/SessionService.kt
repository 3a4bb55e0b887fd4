/*
 * Owns session rotation. create writes a new session and checkpoint to SessionStore and, unless
 * the session travels with a device request, queues a HIGH-priority create request. refresh
 * chooses between rotating and moving the checkpoint. current returns the stored session or makes
 * one, and updateUserId rewrites the stored session and queues an update.
 */
package com.drabeza.faster.sdk.analytics.service

import com.drabeza.faster.sdk.analytics.model.Session
import com.drabeza.faster.sdk.analytics.model.requests.Request
import com.drabeza.faster.sdk.analytics.model.requests.RequestPriority
import com.drabeza.faster.sdk.analytics.persistence.SessionStore
import com.drabeza.faster.sdk.configuration.SessionConfiguration
import com.drabeza.faster.sdk.extensions.systemCurrentDate
import com.drabeza.faster.sdk.extensions.systemCurrentTime
import com.drabeza.faster.sdk.services.http.FasterServerAPI
import com.drabeza.faster.sdk.services.lifecycle.LifecycleService
import com.drabeza.faster.sdk.services.lifecycle.LifecycleState
import com.drabeza.faster.sdk.services.ntp.NtpService
import com.drabeza.faster.sdk.services.queue.PersistentRequestQueue
import com.drabeza.faster.sdk.util.filterNotNullValues
import com.drabeza.faster.sdk.util.Log
import java.util.UUID

/**
 * Keeps the current session: a new one starts after [SessionConfiguration.sessionInactivity]
 * without activity in the foreground. The user id goes on to each new session.
 */
class SessionService internal constructor(
        private val lifecycleService: LifecycleService,
        private val sessionStore: SessionStore,
        private val ntpService: NtpService,
        private val queue: PersistentRequestQueue,
        private val sessionConfiguration: SessionConfiguration
) {
    /**
     * Starts a new session. One created with its device travels in the device's request, so
     * only the others queue a request of their own.
     */
    @Synchronized
    fun create(withDevice: Boolean): Session {
        // Only the user id carries over, while geo point and properties start empty; reset
        // therefore keeps the user id as well.
        val session = Session(id = UUID.randomUUID(), userId = sessionStore.session?.userId)
        sessionStore.session = session
        // The checkpoint is set along with the session, so refresh measures inactivity from the
        // moment of creation.
        sessionStore.setCheckpoint(systemCurrentTime())
        Log.debug("New session: ${session.id}")

        if (!withDevice) {
            // The body adds createdInBackground, which is true when the session starts while the
            // app is in the background.
            queue.add(Request(
                    FasterServerAPI.CREATE_SESSION_METHOD,
                    FasterServerAPI.CREATE_SESSION_PATH,
                    body(session) + ("createdInBackground" to (lifecycleService.state == LifecycleState.BACKGROUND)),
                    RequestPriority.HIGH
            ))
        }

        return session
    }

    /**
     * With no session, or after the inactivity window, starts a new one; otherwise, in the
     * foreground, moves the checkpoint on.
     */
    @Synchronized
    fun refresh() {
        val checkpoint = sessionStore.getCheckpoint()
        val now = systemCurrentTime()

        // A missing checkpoint, including one that failed to parse, also starts a fresh session.
        if (sessionStore.session == null || checkpoint == null) {
            create(false)
        } else if (lifecycleService.state == LifecycleState.FOREGROUND) {
            // Times here are in milliseconds. With sessionInactivity 1_800_000 and checkpoint
            // 1_000_000, now 2_900_000 gives a gap of 1_900_000 and so a new session, while now
            // 2_700_000 gives 1_700_000 and moves the checkpoint to 2_700_000. A gap exactly equal
            // to the limit keeps the session. In the background nothing changes, so time spent
            // there counts toward inactivity.
            if (now - checkpoint > sessionConfiguration.sessionInactivity) {
                create(false)
            } else {
                sessionStore.setCheckpoint(now)
            }
        }
    }

    fun reset() {
        create(false)
    }

    /**
     * When nothing is stored, this falls back to create(false), which also queues a create
     * request.
     */
    fun current(): Session = sessionStore.session ?: create(false)

    @Synchronized
    fun updateUserId(userId: String) {
        val session = current().copy(userId = userId)
        sessionStore.session = session

        // The path's {id} placeholder becomes the session id.
        queue.add(Request(
                FasterServerAPI.UPDATE_SESSION_METHOD,
                FasterServerAPI.UPDATE_SESSION_PATH.replace("{id}", session.id.toString()),
                body(session),
                RequestPriority.HIGH
        ))
    }

    /**
     * timestamp uses the phone clock and timezoneTimestamp the NTP time; null values, including an
     * unknown NTP time, are left out.
     */
    private fun body(session: Session): Map<String, Any?> = mapOf(
            "id" to session.id,
            "userId" to session.userId,
            "geoPoint" to session.geoPoint,
            "properties" to session.properties,
            "timestamp" to systemCurrentDate(),
            "timezoneTimestamp" to ntpService.now()
    ).filterNotNullValues()
}
