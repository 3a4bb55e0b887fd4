/*
 * Shared test helpers. startBackend starts the test backend and points the SDK's base-URL system
 * property at it. moveApp drives the process lifecycle by hand. await polls a condition while
 * letting the main looper run.
 */
package com.drabeza.faster.sdk

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleRegistry
import android.arch.lifecycle.ProcessLifecycleOwner
import android.os.Looper
import backend.FasterBackend
import org.robolectric.Shadows.shadowOf

/**
 * The backend stand-in, with the manifest's credentials, and the SDK pointed at it.
 */
fun startBackend(): FasterBackend =
    FasterBackend(0, "voxel-android", "voxel-android-secret").also { System.setProperty("faster.baseUrl", it.baseUrl()) }

/**
 * What the process lifecycle tells when the app comes to the foreground (ON_RESUME) or leaves it
 * (ON_STOP, which pauses first).
 */
fun moveApp(event: Lifecycle.Event) {
    (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(event)
}

/**
 * Checks the condition first. Once the deadline has passed it fails with IllegalStateException;
 * otherwise it idles the main looper so posted callbacks run, then sleeps 50 ms. With the default
 * 20 s that is at most about 400 passes.
 */
fun await(what: String, timeoutMillis: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}
