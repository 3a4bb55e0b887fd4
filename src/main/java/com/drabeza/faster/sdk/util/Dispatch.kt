/*
 * A single-method interface, so a Kotlin lambda can serve as the batch handler.
 */
package com.drabeza.faster.sdk.util

/**
 * Takes what a [DispatchBuffer] hands on, one batch at a time.
 */
internal fun interface Dispatch<T> {
    fun handle(elements: List<T>)
}
