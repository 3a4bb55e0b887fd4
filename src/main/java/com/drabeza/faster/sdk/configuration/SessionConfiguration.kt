/*
 * Validates the session inactivity period, which must be at least 10,000 ms, and derives the
 * refresh interval used by the worker.
 */
package com.drabeza.faster.sdk.configuration

class SessionConfiguration(val sessionInactivity: Long = 5 * 60 * 1_000) {

    companion object {
        const val MINIMUM_SESSION_INACTIVITY_TTL: Long = 10_000
    }

    /**
     * This is one tenth of the inactivity period: 300,000 gives 30,000, and the minimum of 10,000
     * gives 1,000.
     */
    internal val sessionRefreshDelayMillis = sessionInactivity / 10

    init {
        if (sessionInactivity < MINIMUM_SESSION_INACTIVITY_TTL) throw IllegalArgumentException("Session inactivity time to live must be greater or equal than minimum value: $MINIMUM_SESSION_INACTIVITY_TTL")
    }
}
