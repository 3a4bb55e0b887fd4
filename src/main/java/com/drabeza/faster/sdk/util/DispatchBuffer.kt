package com.drabeza.faster.sdk.util

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.arch.lifecycle.ProcessLifecycleOwner
import com.drabeza.faster.sdk.Faster
import com.drabeza.faster.sdk.analytics.service.AnalyticsService
import com.drabeza.faster.sdk.extensions.systemCurrentTime
import com.drabeza.faster.sdk.services.lifecycle.LifecycleService
import com.drabeza.faster.sdk.services.lifecycle.LifecycleState
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Buffers data, by a certain size or amount of time.
 *
 * @param lifecycleService Tells whether the app is in background, in which case elements are dispatched right away.
 *
 * @property DEFAULT_BUFFER_SIZE The default buffer size, before the content being dispatched. 32 is default.
 * @property DEFAULT_TIME_TO_FLUSH_MILLIS Time to flush, in case the buffer size is not reached. 10 seconds is default.
 * @property DISPATCH_LOOP_DELAY_MILLIS Dispatch loop delay.
 */
internal class DispatchBuffer<T>(
    private val lifecycleService: LifecycleService,
    private val bufferSize: Int = DEFAULT_BUFFER_SIZE,
    private val timeToFlush: Long = DEFAULT_TIME_TO_FLUSH_MILLIS,
    private val dispatchHandler: Dispatch<T>
) : LifecycleObserver {

    private val shutdown = AtomicBoolean(false)
    private var lastDispatch = systemCurrentTime()
    /**
     * Capacity is fixed at bufferSize, and add throws when the queue is full. put flushes once
     * size reaches bufferSize, so the next add has room.
     */
    private val queue = ArrayBlockingQueue<T>(bufferSize)

    companion object {
        const val DEFAULT_BUFFER_SIZE      = 32
        const val DEFAULT_TIME_TO_FLUSH_MILLIS = 10_000L
        const val DISPATCH_LOOP_DELAY_MILLIS = 10_000L
    }

    init {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        Faster.fasterScope.launch(AnalyticsService.fasterCoroutineContext) {

            // The check runs once per DISPATCH_LOOP_DELAY_MILLIS, so a time-based flush can come
            // up to timeToFlush plus that delay after the last one. With the defaults that is
            // about 20 seconds.
            while (!shutdown.get()) {

                // Timeout flush data

                if (queue.size >= bufferSize || (systemCurrentTime() - lastDispatch) > timeToFlush) {
                    dispatch()
                    lastDispatch = systemCurrentTime()
                }

                delay(DISPATCH_LOOP_DELAY_MILLIS)
            }
        }
    }

    @Synchronized
    fun put(element: T) {
        // After shutdown, or while the app is in background, elements skip the queue and go to the
        // handler one at a time.
        if (shutdown.get() || lifecycleService.state == LifecycleState.BACKGROUND) {
            dispatchHandler.handle(listOf(element))
            return
        }

        queue.add(element)

        if (queue.size >= bufferSize) {
            dispatch()
        }
    }

    @Synchronized
    fun dispatch() {
        val dispatchables = mutableListOf<T>()

        // drainTo empties the queue in one step. When nothing was queued, the handler is not
        // called.
        queue.drainTo(dispatchables)

        if (dispatchables.isNotEmpty()) {
            dispatchHandler.handle(dispatchables)
        }
    }

    /**
     * Pausing flushes pending elements at once instead of leaving them for the loop. The flush
     * runs in a coroutine because dispatch is synchronized and calls the handler.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private fun onPauseEvent() {
        Faster.fasterScope.launch(AnalyticsService.fasterCoroutineContext) {
            dispatch()
        }
    }
}
