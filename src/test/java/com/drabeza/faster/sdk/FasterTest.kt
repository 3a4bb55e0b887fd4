/*
 * Checks start-up and device registration. Overlapping starts all yield one Faster instance. The
 * first foreground sends the device with a POST. Later starts through a fresh AnalyticsService
 * send a PUT only when app data, such as the version, has changed.
 */
package com.drabeza.faster.sdk

import android.arch.lifecycle.Lifecycle
import android.os.Build
import com.drabeza.faster.sdk.analytics.service.AnalyticsService
import com.drabeza.faster.sdk.services.lifecycle.LifecycleService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FasterTest {

    @Test
    fun firstStartSendsTheDeviceAndLaterStartsOnlyItsChanges() = runBlocking {
        val backend = startBackend()
        val context = RuntimeEnvironment.getApplication()

        // Two starts with a listener overlap the one below; all three end with the one instance.
        val started = LinkedBlockingQueue<Faster>()
        val listener = object : FasterListener {
            override fun onStart(instance: Faster) { started.add(instance) }
            // onFailure rethrows the error, so a failed start does not pass silently.
            override fun onFailure(error: Throwable) = throw error
        }
        repeat(2) { Faster.start(context, listener = listener) }
        val faster = Faster.start(context)
        // Each listener start must report the very same object as the plain start; the poll waits
        // up to 20 s for each.
        repeat(2) { assertSame(faster, started.poll(20, TimeUnit.SECONDS)) }
        moveApp(Lifecycle.Event.ON_RESUME)
        await("the new device") { backend.devices.isNotEmpty() }

        val device = faster.analytics.device.get()!!
        val sent = backend.devices.getValue(device.id.toString())
        // Only one device request so far: a POST answered 201.
        assertEquals(listOf("POST /v1/device 201"), backend.log.filter { "/v1/device" in it })
        assertEquals(Build.MANUFACTURER, sent["manufacturer"])
        assertEquals("1.0", sent["appVersion"])
        assertEquals(device.cloudId, sent["cloudId"])
        assertNotNull(device.cloudId)
        assertEquals(faster.analytics.session.current().id.toString(), sent["sessionId"])

        // Later starts in a new process: the same app data, then a new app version.
        AnalyticsService(context, LifecycleService.getInstance(), null).init(true)
        // Edits the package info that the shadow package manager returns, so the next init reads
        // version 1.1.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = "1.1"
        AnalyticsService(context, LifecycleService.getInstance(), null).init(true)

        await("the device's update") { backend.log.any { it.startsWith("PUT /v1/device/") } }
        // Expected trace: the first POST, then one PUT from the version change. The unchanged
        // restart added none.
        assertEquals(listOf("POST /v1/device 201", "PUT /v1/device/${device.id} 200"), backend.log.filter { "/v1/device" in it })
        assertEquals("1.1", backend.devices.getValue(device.id.toString())["deviceAppVersion"])
    }
}
