/*
 * Loads the application key and secret from the context's metadata into a lazily created singleton
 * guarded by synchronization.
 */
package com.drabeza.faster.sdk.configuration

import android.content.Context

import com.drabeza.faster.sdk.extensions.metadata

class FasterCredentials private constructor(val applicationKey: String,
                                            val secret: String) {

    companion object {

        private const val KEY = "application_key"
        private const val SECRET = "application_secret"

        private var instance: FasterCredentials? = null

        /**
         * The first call reads both metadata entries and throws IllegalArgumentException if either
         * is missing. Later calls return the cached instance and ignore their context argument.
         */
        @Synchronized fun getInstance(context: Context): FasterCredentials {
            instance = if (instance == null) {
                val applicationKey = context.metadata(KEY) ?: throw IllegalArgumentException("Application key is required")
                val applicationSecret = context.metadata(SECRET) ?: throw IllegalArgumentException("Application secret is required")
                FasterCredentials(applicationKey, applicationSecret)
            } else {
                instance!!
            }
            return instance!!
        }
    }

    /**
     * This runs on every construction, so an empty metadata value fails here even when the entry
     * exists.
     */
    init {
        if (applicationKey.isEmpty()) {
            throw IllegalArgumentException("Application must not be empty")
        }
        if (secret.isEmpty()) {
            throw IllegalArgumentException("Application secret must not be empty")
        }
    }
}
