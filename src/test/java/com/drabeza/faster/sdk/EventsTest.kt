/*
 * Checks event delivery across foreground and background. Events registered while the app is in
 * front are held and sent together. One registered in the background goes at once. Each return to
 * the foreground adds an open event, marked cold or warm.
 */
package com.drabeza.faster.sdk

import android.arch.lifecycle.Lifecycle
import com.drabeza.faster.sdk.analytics.builders.event.EventBuilder
import com.drabeza.faster.sdk.analytics.service.AnalyticsService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EventsTest {

    @Test
    fun eventsGoInBatchesInTheForegroundAtOnceInTheBackgroundAndEachOpenIsTold() = runBlocking {
        val backend = startBackend()
        val faster = Faster.start(RuntimeEnvironment.getApplication())
        val device = faster.analytics.device.get()!!

        moveApp(Lifecycle.Event.ON_RESUME)
        // The open event is registered on the SDK's thread: wait for it there.
        runBlocking(AnalyticsService.fasterCoroutineContext) {}
        // The builder's second argument comes back as the revision field, and each dimension is
        // sent with its own value type.
        faster.analytics.event.register(EventBuilder("level_start", 2).dimension("level", 3).dimension("hard", true).build())
        faster.analytics.event.register(EventBuilder("level_end", 1).dimension("result", "won").build())
        moveApp(Lifecycle.Event.ON_STOP)
        faster.analytics.event.register(EventBuilder("shop", 1).build())

        // Four events: the automatic open, plus level_start, level_end and shop.
        await("four events") { backend.events.size == 4 }
        // The three of the foreground came in one request, the one of the background alone.
        assertEquals(2, backend.log.count { it == "POST /v1/event 201" })
        val byName = backend.events.associateBy { it["name"] }
        // The backend's parsed JSON yields numbers as Double, so level 3 compares as 3.0 and
        // revision 2 as 2.0.
        assertEquals(mapOf("level" to 3.0, "hard" to true), byName.getValue("level_start")["dimensions"])
        assertEquals(2.0, byName.getValue("level_start")["revision"])
        assertEquals(device.id.toString(), byName.getValue("level_end")["deviceId"])
        assertEquals(faster.analytics.session.current().id.toString(), byName.getValue("level_end")["sessionId"])
        assertEquals(false, byName.getValue("level_end")["inBackground"])
        assertEquals(true, byName.getValue("shop")["inBackground"])

        // A second foreground and background cycle must produce a second open event. The first
        // open has isWarmOpen false and this one true.
        moveApp(Lifecycle.Event.ON_RESUME)
        moveApp(Lifecycle.Event.ON_STOP)
        await("the second open event") { backend.events.count { it["name"] == "open" } == 2 }
        assertEquals(listOf(false, true),
            backend.events.filter { it["name"] == "open" }.map { (it["dimensions"] as Map<*, *>)["isWarmOpen"] })
    }
}
