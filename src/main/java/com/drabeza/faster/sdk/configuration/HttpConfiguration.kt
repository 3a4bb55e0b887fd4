/*
 * Holds the HTTP timeouts and header names. The base URL is read from the system property
 * faster.baseUrl, with a fixed fallback. Construction fails if the URL is empty or if any timeout
 * is below its minimum.
 */
package com.drabeza.faster.sdk.configuration

data class HttpConfiguration(
        val connectTimeout: Long = 30,
        val readTimeout: Long = 30,
        val writeTimeout: Long = 30
) {

    val baseUrl = System.getProperty("faster.baseUrl") ?: "https://api.sdk-backend.example/"

    companion object {
        const val APPLICATION_KEY_HEADER = "X-fstr-application-key"
        const val REQUEST_SIGNATURE_HEADER = "X-fstr-signature"
        const val MINIMUM_CONNECT_TIMEOUT = 5L
        const val MINIMUM_READ_TIMEOUT = 5L
        const val MINIMUM_WRITE_TIMEOUT = 5L
    }

    /**
     * Each timeout must be at least 5, so 5 passes and 4 throws IllegalArgumentException. The
     * checks run in order, so only the first failure is reported.
     */
    init {
        if (baseUrl.isEmpty()) throw IllegalArgumentException("Base URL is required")
        if (connectTimeout < MINIMUM_CONNECT_TIMEOUT) throw IllegalArgumentException("Connect timeout must be greater or equal than minimum value: $MINIMUM_CONNECT_TIMEOUT")
        if (readTimeout < MINIMUM_READ_TIMEOUT) throw IllegalArgumentException("Read timeout must be greater or equal than minimum value: $MINIMUM_READ_TIMEOUT")
        if (writeTimeout < MINIMUM_WRITE_TIMEOUT) throw IllegalArgumentException("Write timeout must be greater or equal than minimum value: $MINIMUM_WRITE_TIMEOUT")
    }
}
