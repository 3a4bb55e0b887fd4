/*
 * Keeps the analytics session alive and records an open event each time the app process comes back
 * to the foreground. start() observes the process lifecycle and launches a loop that refreshes the
 * session every sessionRefreshDelayMillis. stop() unregisters the observer and ends that loop.
 * Lifecycle callbacks and coroutines share the atomic flags: ON_STOP re-arms
 * sendOpenEventWhenStarted and ON_START consumes it.
 */
package com.drabeza.faster.sdk.analytics.worker.session

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.arch.lifecycle.ProcessLifecycleOwner

import com.drabeza.faster.sdk.Faster
import com.drabeza.faster.sdk.analytics.builders.event.OpenEventBuilder
import com.drabeza.faster.sdk.analytics.service.AnalyticsService
import com.drabeza.faster.sdk.analytics.worker.Worker
import com.drabeza.faster.sdk.configuration.SessionConfiguration
import com.drabeza.faster.sdk.util.Log

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class SessionWorker(
        private val analytics: AnalyticsService,
        private val configuration: SessionConfiguration
) : LifecycleObserver, Worker {

    private var job: Job? = null
    private val shutdown = AtomicBoolean(false)
    private val started = AtomicBoolean(false)
    private val sendOpenEventWhenStarted = AtomicBoolean(true)
    private val isWarmOpen = AtomicBoolean(false)

    /**
     * Only the first call wins the compareAndSet, so later calls return without adding a second
     * observer or refresh loop.
     */
    override fun start() {
        if (started.compareAndSet(false, true).not()) {
            return
        }

        val processLifecycleOwner = ProcessLifecycleOwner.get()
        processLifecycleOwner.lifecycle.addObserver(this)

        job = Faster.fasterScope.launch(AnalyticsService.fasterCoroutineContext) {
            // The loop runs until stop() sets shutdown or cancels the job; with default settings
            // it refreshes every 30,000 ms.
            while (!shutdown.get()) {
                analytics.sessionService.refresh()
                delay(configuration.sessionRefreshDelayMillis)
            }
        }

        Log.config("Worker loaded: Session")
    }

    override fun stop() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        job?.cancel()
        shutdown.set(true)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private fun onStartEvent() {
        Faster.fasterScope.launch(AnalyticsService.fasterCoroutineContext) {
            analytics.sessionService.refresh()
            // An open event is sent once per foreground: the flag is cleared here and set again
            // only by onEnterBackground.
            if (sendOpenEventWhenStarted.get()) {
                sendOpenEventWhenStarted.set(false)
                // The first open after start() reports isWarmOpen as false; every later one
                // reports true because the flag is set just below.
                analytics.eventService.register(OpenEventBuilder(isWarmOpen.get()).build())
            }
            isWarmOpen.set(true)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground() {
        sendOpenEventWhenStarted.set(true)
    }

}
