/*
 * Tracks the foreground state of the whole process and holds one pending RequestWorker, which it
 * starts on the next move to the foreground. Only one instance exists, and it registers itself as
 * an observer when made.
 */
package com.drabeza.faster.sdk.services.lifecycle

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.arch.lifecycle.ProcessLifecycleOwner
import com.drabeza.faster.sdk.analytics.worker.request.RequestWorker

/**
 * Follows the process lifecycle: FOREGROUND from ON_START to ON_STOP.
 */
class LifecycleService private constructor() : LifecycleObserver {

    @Volatile
    var state: LifecycleState = LifecycleState.BACKGROUND
        private set

    /**
     * A worker waiting for the foreground: it is started once the app gets there.
     */
    @Volatile
    var requestWorker: RequestWorker? = null
        set(value) {
            field = value
            if (state == LifecycleState.FOREGROUND) startWorker()
        }

    init {
        // LifecycleRegistry replays missed events when an observer is added, so an app already in
        // the foreground gets onForeground at once.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onForeground() {
        state = LifecycleState.FOREGROUND
        startWorker()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onBackground() {
        state = LifecycleState.BACKGROUND
    }

    @Synchronized
    private fun startWorker() {
        requestWorker?.let {
            // Clearing the field first means a later ON_START can't start the same worker again.
            // The setter's own startWorker call then finds null and returns.
            requestWorker = null
            it.start()
        }
    }

    companion object {
        private var instance: LifecycleService? = null

        @Synchronized
        fun getInstance(): LifecycleService = instance ?: LifecycleService().also { instance = it }
    }
}
