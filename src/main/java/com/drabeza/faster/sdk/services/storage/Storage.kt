/*
 * The key-value contract that every string storage backend implements; get may throw IOException.
 */
package com.drabeza.faster.sdk.services.storage

import java.io.IOException

/**
 * The Storage interface definition
 *
 */
internal interface Storage<S> {
    @Throws(IOException::class)
    fun get(key: String): S?

    fun put(key: String, data: S)

    fun remove(key: String)
}
