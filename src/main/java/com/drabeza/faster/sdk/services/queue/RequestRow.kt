package com.drabeza.faster.sdk.services.queue

import com.drabeza.faster.sdk.analytics.model.requests.Request

/**
 * A queued request and its row id in the queue's table.
 */
data class RequestRow(val id: Long, val request: Request)
