/*
 * Checks both delivery routes of the request queue against the test backend: the job service and
 * the alarm receiver each take a queued session request and send it.
 */
package com.drabeza.faster.sdk

import android.content.Intent
import com.drabeza.faster.sdk.analytics.model.requests.HttpMethod
import com.drabeza.faster.sdk.analytics.model.requests.Request
import com.drabeza.faster.sdk.analytics.model.requests.RequestPriority
import com.drabeza.faster.sdk.analytics.worker.request.RequestWorker
import com.drabeza.faster.sdk.services.request.RequestAlarmReceiver
import com.drabeza.faster.sdk.services.request.RequestJobService
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeliveryTest {

    @Test
    fun theJobAndTheAlarmEachSendWhatIsQueued() {
        val backend = startBackend()
        val context = RuntimeEnvironment.getApplication()
        val queue = RequestWorker.getInstance(context).queue

        queue.add(Request(HttpMethod.POST, "v1/session", mapOf("id" to "from-job"), RequestPriority.HIGH))
        val service = Robolectric.buildService(RequestJobService::class.java).create().get()
        // onStartJob must return true, because the work ends later on the task rather than within
        // this call.
        assertTrue(service.onStartJob(null))
        // Waits for both the backend's record and jobFinished. isRescheduleNeeded being false then
        // shows the run did not end in FAILURE.
        await("the job's request") { "from-job" in backend.sessions && shadowOf(service).isJobFinished }
        assertFalse(shadowOf(service).isRescheduleNeeded)

        queue.add(Request(HttpMethod.POST, "v1/session", mapOf("id" to "from-alarm"), RequestPriority.HIGH))
        // An explicit broadcast to RequestAlarmReceiver plays the part of the alarm firing.
        context.sendBroadcast(Intent(context, RequestAlarmReceiver::class.java))
        await("the alarm's request") { "from-alarm" in backend.sessions }
        // With both requests sent, the shared queue must be empty.
        assertTrue(queue.size() == 0)
    }
}
