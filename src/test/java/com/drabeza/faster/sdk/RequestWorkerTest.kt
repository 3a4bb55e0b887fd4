/*
 * Checks one worker's queue handling against the backend. Requests go out by priority, then oldest
 * first. A failed run stops and keeps everything. Expired requests are dropped unsent, a request
 * answered 404 is dropped, and an unreachable server leaves the queue intact.
 */
package com.drabeza.faster.sdk

import com.drabeza.faster.sdk.analytics.model.requests.HttpMethod
import com.drabeza.faster.sdk.analytics.model.requests.Request
import com.drabeza.faster.sdk.analytics.model.requests.RequestPriority
import com.drabeza.faster.sdk.analytics.worker.request.ExecutionState
import com.drabeza.faster.sdk.analytics.worker.request.RequestWorker
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RequestWorkerTest {

    private fun session(id: String, priority: RequestPriority, createdAt: Date = Date()) =
        Request(HttpMethod.POST, "v1/session", mapOf("id" to id), priority, createdAt)

    @Test
    fun sendsByPriorityThenAgeKeepsFailuresAndDropsExpiredAndRefusedRequests() {
        val backend = startBackend()
        val worker = RequestWorker.getInstance(RuntimeEnvironment.getApplication())
        val now = System.currentTimeMillis()
        worker.queue.add(session("normal", RequestPriority.NORMAL))
        // Created one second past NORMAL's time to live, so the second run removes it without
        // sending it.
        worker.queue.add(session("expired", RequestPriority.NORMAL, Date(now - RequestPriority.NORMAL.ttlInMillis - 1_000)))
        worker.queue.add(session("high-new", RequestPriority.HIGH))
        worker.queue.add(session("high-old", RequestPriority.HIGH, Date(now - 1_000)))
        // ESSENTIAL, so it is sent ahead of every session request; the backend answers 404 for
        // this unknown device.
        worker.queue.add(Request(HttpMethod.PUT, "v1/device/unknown", mapOf("id" to "unknown"), RequestPriority.ESSENTIAL))

        // The first request of the run gets 403. The run ends with FAILURE and all five stay
        // queued, the expired one included.
        backend.failNext(403)
        assertEquals(ExecutionState.FAILURE, worker.execute())
        assertEquals(5, worker.queue.size())

        assertEquals(ExecutionState.SUCCESS, worker.execute())
        assertEquals(0, worker.queue.size())
        // Second run: the device PUT now gets 404 and is removed, and the three live sessions
        // follow. The expired one is removed unsent.
        assertEquals(listOf("PUT /v1/device/unknown 403", "PUT /v1/device/unknown 404", "POST /v1/session 201",
            "POST /v1/session 201", "POST /v1/session 201"), backend.log)
        // Within HIGH the older request goes first, giving high-old, high-new, then normal.
        assertEquals(listOf("high-old", "high-new", "normal"), backend.sessions.keys.toList())

        // A server out of reach: the request stays for the next run.
        backend.stop()
        worker.queue.add(session("later", RequestPriority.HIGH))
        assertEquals(ExecutionState.FAILURE, worker.execute())
        assertEquals(1, worker.queue.size())
    }
}
