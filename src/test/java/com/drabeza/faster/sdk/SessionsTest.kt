/*
 * Checks sessions with a 10 s inactivity limit. A user id set on the current session reaches the
 * backend, and a refresh within the limit keeps the session. A checkpoint pushed past the limit
 * starts a new session that inherits the user id. Events carry that user and session, and start
 * followed by stop leaves the lifecycle's observer count unchanged.
 */
package com.drabeza.faster.sdk

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleRegistry
import android.arch.lifecycle.ProcessLifecycleOwner
import com.drabeza.faster.sdk.analytics.builders.event.EventBuilder
import com.drabeza.faster.sdk.analytics.persistence.SessionStore
import com.drabeza.faster.sdk.analytics.service.AnalyticsService
import com.drabeza.faster.sdk.analytics.worker.session.SessionWorker
import com.drabeza.faster.sdk.configuration.SessionConfiguration
import com.drabeza.faster.sdk.services.lifecycle.LifecycleService
import com.drabeza.faster.sdk.services.storage.StorageService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionsTest {

    @Test
    fun theUserIdReachesTheBackendAndANewSessionStartsOnlyAfterInactivity() = runBlocking {
        val backend = startBackend()
        val context = RuntimeEnvironment.getApplication()
        // The limit is in milliseconds, matching the 11_000 shift of the checkpoint below.
        val faster = Faster.configure(session = SessionConfiguration(sessionInactivity = 10_000)).start(context)
        val session = faster.analytics.session
        moveApp(Lifecycle.Event.ON_RESUME)
        val first = session.current()

        session.updateUserId("player-7")
        // A refresh right after activity stays within the limit, so the id must not change.
        session.refresh()
        assertEquals(first.id, session.current().id)
        // The user id is sent to the backend against the first session's id.
        await("the user id") { backend.sessions[first.id.toString()]?.get("userId") == "player-7" }

        // Eleven seconds without activity; under the service's lock, as the worker refreshes each second.
        synchronized(session) { SessionStore(StorageService.getInstance(context), AnalyticsService.moshi).setCheckpoint(System.currentTimeMillis() - 11_000) }
        session.refresh()
        val second = session.current()
        assertNotEquals(first.id, second.id)
        // The user id carries over to the new session.
        assertEquals("player-7", second.userId)
        await("the new session") { backend.sessions[second.id.toString()]?.get("userId") == "player-7" }

        faster.analytics.event.register(EventBuilder("level_start", 1).build())
        // Leaving the foreground sends the buffered event.
        moveApp(Lifecycle.Event.ON_STOP)
        await("the event") { backend.events.any { it["name"] == "level_start" } }
        val event = backend.events.first { it["name"] == "level_start" }
        assertEquals("player-7", event["userId"])
        assertEquals(second.id.toString(), event["sessionId"])

        // A stopped worker no longer follows the app.
        val worker = SessionWorker(AnalyticsService(context, LifecycleService.getInstance(), null), SessionConfiguration())
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // Counted before start, so the check after stop shows that start and stop together leave
        // the count unchanged.
        val observers = lifecycle.observerCount
        worker.apply { start(); stop() }
        assertEquals(observers, lifecycle.observerCount)
    }
}
