/*
 * Gives each priority a level and a lifetime: NORMAL lasts 3 days, HIGH 7 and ESSENTIAL 30, where
 * a day is 86,400,000 ms.
 */
package com.drabeza.faster.sdk.analytics.model.requests

/**
 * A higher level is sent first; a request older than its TTL is dropped unsent.
 */
enum class RequestPriority(val level: Int, val ttlInMillis: Long) {
    NORMAL(1, 3L * DAY_MILLIS),
    HIGH(2, 7L * DAY_MILLIS),
    ESSENTIAL(3, 30L * DAY_MILLIS)
}

private const val DAY_MILLIS = 24L * 60L * 60L * 1_000L
