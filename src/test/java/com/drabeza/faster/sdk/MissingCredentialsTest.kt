/*
 * Checks that starting the SDK without the application_key meta-data entry fails through the
 * listener, with a message naming the missing key.
 */
package com.drabeza.faster.sdk

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MissingCredentialsTest {

    @Test
    fun startWithoutTheApplicationKeyFails() {
        val context = RuntimeEnvironment.getApplication()
        // Removes the entry from the manifest meta-data that the shadow package manager serves,
        // before the start reads it.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
            .applicationInfo!!.metaData.remove("application_key")
        // Completed with null on success or with the error on failure. On success, ?.message is
        // null and the assertion fails.
        val result = CompletableFuture<Throwable>()

        Faster.start(context, true, Level.OFF, object : FasterListener {
            override fun onStart(instance: Faster) {
                result.complete(null)
            }

            override fun onFailure(error: Throwable) {
                result.complete(error)
            }
        })

        // get throws TimeoutException if neither callback comes within 20 s.
        assertEquals("Application key is required", result.get(20, TimeUnit.SECONDS)?.message)
    }
}
