/*
 * Turns a queued Request into a signed, gzipped OkHttp call and returns its status and body text.
 * Credentials, HTTP settings and the JSON adapter are fixed when the single instance is made. Each
 * send builds the URL, serializes the body, signs it and runs the call synchronously.
 */
package com.drabeza.faster.sdk.services.http

import android.content.Context
import com.drabeza.faster.sdk.analytics.model.requests.Request
import com.drabeza.faster.sdk.analytics.service.AnalyticsService
import com.drabeza.faster.sdk.configuration.FasterCredentials
import com.drabeza.faster.sdk.configuration.HttpConfiguration
import com.drabeza.faster.sdk.util.Authentication
import com.drabeza.faster.sdk.util.gzipped
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.apache.commons.codec.binary.Hex

/**
 * Sends requests to [HttpConfiguration.baseUrl]: the JSON body gzipped, signed with the
 * application's secret. Missing credentials throw when the client is made.
 */
class OkHttpClient private constructor(context: Context) : HttpClient {

    private val credentials = FasterCredentials.getInstance(context)
    private val configuration = HttpConfiguration()
    private val bodyAdapter = AnalyticsService.moshi.adapter<Map<String, Any?>>(Map::class.java)
    private val client = okhttp3.OkHttpClient.Builder()
            .connectTimeout(configuration.connectTimeout, TimeUnit.SECONDS)
            .readTimeout(configuration.readTimeout, TimeUnit.SECONDS)
            .writeTimeout(configuration.writeTimeout, TimeUnit.SECONDS)
            .build()

    override fun send(request: Request): HttpResponse {
        // The path is appended to baseUrl as plain text, so the joined string must form a valid
        // URL; otherwise toHttpUrl throws IllegalArgumentException.
        val url = (configuration.baseUrl + request.path).toHttpUrl()
        // A null body is sent and signed as the empty string.
        val json = request.body?.let { bodyAdapter.toJson(it) } ?: ""
        // The signature covers the verb, the URL's encoded path (including any path inside
        // baseUrl), the encoded query or an empty string, the secret, and the uncompressed JSON
        // rather than the gzipped bytes sent on the wire.
        val signature = Authentication.generateSignature(
                request.method.name.toByteArray(),
                url.encodedPath.toByteArray(),
                (url.encodedQuery ?: "").toByteArray(),
                json.toByteArray(),
                credentials.secret.toByteArray()
        )

        val httpRequest = okhttp3.Request.Builder()
                .url(url)
                .header(HttpConfiguration.APPLICATION_KEY_HEADER, credentials.applicationKey)
                .header(HttpConfiguration.REQUEST_SIGNATURE_HEADER, Hex.encodeHexString(signature))
                .header("Content-Encoding", "gzip")
                .method(request.method.name, json.toByteArray().gzipped().toRequestBody(JSON))
                .build()

        // execute blocks the calling thread and throws IOException on a network failure. Error
        // statuses such as 500 come back as an HttpResponse. use closes the response after its
        // body has been read.
        client.newCall(httpRequest).execute().use { response ->
            return HttpResponse(response.code, response.body?.string())
        }
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()

        private var instance: OkHttpClient? = null

        @Synchronized
        fun getInstance(context: Context): OkHttpClient = instance ?: OkHttpClient(context).also { instance = it }
    }
}
