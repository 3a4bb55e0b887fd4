/*
 * Receives either the started Faster instance or the error that stopped it.
 */
package com.drabeza.faster.sdk

/**
 * Told how [Faster.start] with a listener ended.
 */
interface FasterListener {
    fun onStart(instance: Faster)

    fun onFailure(error: Throwable)
}
