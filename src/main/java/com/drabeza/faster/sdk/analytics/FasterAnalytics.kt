/*
 * Exposes the session, event and device services of one AnalyticsService as public fields, read
 * once at construction; @JvmField lets Java callers reach them as plain fields instead of through
 * getters.
 */
package com.drabeza.faster.sdk.analytics

import com.drabeza.faster.sdk.analytics.service.AnalyticsService
import com.drabeza.faster.sdk.analytics.service.DeviceService
import com.drabeza.faster.sdk.analytics.service.EventService
import com.drabeza.faster.sdk.analytics.service.SessionService

/**
 * The analytics services that an app uses.
 */
class FasterAnalytics internal constructor(analyticsService: AnalyticsService) {
    @JvmField
    val session: SessionService = analyticsService.sessionService

    @JvmField
    val event: EventService = analyticsService.eventService

    @JvmField
    val device: DeviceService = analyticsService.deviceService
}
