/*
 * Checks how device updates travel. A changed push token is stored, reported once to onUpdate
 * listeners and sent once. A restart keeps the token, so only a real change is sent again.
 */
package com.drabeza.faster.sdk

import android.arch.lifecycle.Lifecycle
import com.drabeza.faster.sdk.analytics.model.Device
import com.drabeza.faster.sdk.analytics.service.AnalyticsService
import com.drabeza.faster.sdk.services.lifecycle.LifecycleService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceTest {

    @Test
    fun aNewPushTokenIsStoredToldAndSentOnce() = runBlocking {
        val backend = startBackend()
        val context = RuntimeEnvironment.getApplication()
        val faster = Faster.start(context)
        moveApp(Lifecycle.Event.ON_RESUME)
        val updates = LinkedBlockingQueue<Device>()
        // Updates are collected in a blocking queue so the test can wait for one with a timeout.
        faster.analytics.device.onUpdate { updates.add(it) }

        val device = faster.analytics.device.get()!!
        val withToken = device.copy(data = device.data.copy(pushToken = "token-1"))
        faster.analytics.device.update(withToken)
        // The second identical update must change nothing: the log check at the end allows just
        // one PUT for token-1.
        faster.analytics.device.update(withToken)
        assertEquals("token-1", updates.poll(10, TimeUnit.SECONDS)?.pushToken)
        assertEquals("token-1", faster.analytics.device.get()?.pushToken)

        // A later start keeps the stored token: nothing changed, nothing is sent.
        AnalyticsService(context, LifecycleService.getInstance(), null).init(true)
        faster.analytics.device.update(withToken.copy(data = withToken.data.copy(pushToken = "token-2")))

        await("the second token") { backend.devices[device.id.toString()]?.get("devicePushToken") == "token-2" }
        // Expected trace: a POST from the first start, a PUT for token-1, and a PUT for token-2.
        // The duplicate update and the restart add no request.
        assertEquals(listOf("POST /v1/device 201", "PUT /v1/device/${device.id} 200", "PUT /v1/device/${device.id} 200"),
            backend.log.filter { "/v1/device" in it })
    }
}
