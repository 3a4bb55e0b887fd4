/*
 * Checks the Unity-facing SDK plug-in. After it starts, the user id it sets and an event it logs
 * with JSON-typed dimensions reach the backend, converted to real values.
 */
package com.drabeza.playkids.voxel.plugins

import android.arch.lifecycle.Lifecycle
import com.drabeza.faster.sdk.await
import com.drabeza.faster.sdk.moveApp
import com.drabeza.faster.sdk.startBackend
import com.drabeza.playkids.voxel.plugins.faster.FasterPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FasterPluginTest {

    @Test
    fun eventsLoggedFromUnityReachTheBackendTypedWithTheUser() {
        val backend = startBackend()
        moveApp(Lifecycle.Event.ON_RESUME)
        FasterPlugin.start(RuntimeEnvironment.getApplication())
        await("the SDK") { FasterPlugin.faster != null }

        FasterPlugin.setUserId("account-1")
        // Int, Bool, String and Float entries become typed values. The Date entry is kept as its
        // raw JSON string, as the assertion below shows.
        FasterPlugin.logEvent("level_end", hashMapOf(
            "level" to """{"type":"Int","data":"3"}""",
            "won" to """{"type":"Bool","data":"true"}""",
            "hero" to """{"type":"String","data":"knight"}""",
            "time" to """{"type":"Float","data":"1.5"}""",
            "when" to """{"type":"Date","data":"today"}"""
        ), 2)
        // Moving to the background sends the buffered event.
        moveApp(Lifecycle.Event.ON_STOP)

        await("the event") { backend.events.any { it["name"] == "level_end" } }
        val event = backend.events.first { it["name"] == "level_end" }
        // Int 3 arrives as 3.0 because the backend's parsed JSON yields numbers as Double.
        assertEquals(mapOf("level" to 3.0, "won" to true, "hero" to "knight", "time" to 1.5,
            "when" to """{"type":"Date","data":"today"}"""), event["dimensions"])
        assertEquals("account-1", event["userId"])
        // Started with cloud-id backup off.
        assertFalse(backend.devices.values.single().containsKey("cloudId"))
    }
}
