/*
 * Source of clock-independent time for the timezone timestamps on requests.
 */
package com.drabeza.faster.sdk.services.ntp

import java.util.Date

interface NtpService {
    /**
     * The true time, or null while it is not known.
     */
    fun now(): Date?
}
