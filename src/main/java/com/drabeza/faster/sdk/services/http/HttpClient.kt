/*
 * Contract for sending one queued Request and returning its status code and body text.
 */
package com.drabeza.faster.sdk.services.http

import com.drabeza.faster.sdk.analytics.model.requests.Request
import java.io.IOException

interface HttpClient {
    @Throws(IOException::class)
    fun send(request: Request): HttpResponse
}

data class HttpResponse(val code: Int, val body: String?)
