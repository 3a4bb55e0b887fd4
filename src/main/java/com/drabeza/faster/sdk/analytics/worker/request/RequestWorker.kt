/*
 * Drains a persisted queue of HTTP requests one at a time. It drops expired requests, adds
 * send-time fields to each body, and removes a request once its response code counts as final. A
 * non-final code or an exception halts the drain with FAILURE. start launches a coroutine loop
 * that calls execute, backing off after failures and pausing when offline. RequestAsyncTask calls
 * execute on the same shared instance and reads the public job to skip its own run while the loop
 * is active.
 */
package com.drabeza.faster.sdk.analytics.worker.request

import android.content.Context
import com.drabeza.faster.sdk.Faster
import com.drabeza.faster.sdk.analytics.service.AnalyticsService
import com.drabeza.faster.sdk.extensions.hasNetworkConnectivity
import com.drabeza.faster.sdk.extensions.systemCurrentDate
import com.drabeza.faster.sdk.extensions.systemCurrentTime
import com.drabeza.faster.sdk.services.http.HttpClient
import com.drabeza.faster.sdk.services.http.OkHttpClient
import com.drabeza.faster.sdk.services.ntp.NtpService
import com.drabeza.faster.sdk.services.ntp.TrueTimeNtpService
import com.drabeza.faster.sdk.services.queue.PersistentRequestQueue
import com.drabeza.faster.sdk.services.queue.RequestQueueDbService
import com.drabeza.faster.sdk.services.storage.StorageService
import com.drabeza.faster.sdk.util.Log
import com.squareup.moshi.Moshi
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RequestWorker private constructor(
  private val httpClient: HttpClient,
  private val ntpService: NtpService,
  requestQueueDbService: RequestQueueDbService,
  storage: StorageService,
  moshi: Moshi,
  context: Context
) {

  val queue = PersistentRequestQueue(storage, moshi, requestQueueDbService)
  var job: Job? = null
  private val shutdown = AtomicBoolean(false)
  private var currentDelay = REQUEST_FALLBACK_DELAY_MILLIS

  init {
    Log.config("Worker loaded: Request")
  }

  /**
   * A null connectivity result counts as connected, so sending is still attempted.
   */
  private val connectivityChecker = { context.hasNetworkConnectivity() ?: true }

  fun start() {
    job = Faster.fasterScope.launch(AnalyticsService.fasterCoroutineContext) {
      Log.config("Worker started: Request")

      while (!shutdown.get()) {

        if (connectivityChecker()) {
          // Backoff on failure: wait currentDelay, then double it up to the cap, e.g. 10 s, 20 s,
          // 40 s … 160 s, then 300 s rather than 320 s.
          currentDelay = when (execute()) {
            ExecutionState.FAILURE -> {
              delay(currentDelay)

              (currentDelay * REQUEST_FALLBACK_DELAY_FACTOR).toLong().coerceAtMost(MAX_REQUEST_FALLBACK_DELAY_MILLIS)
            }

            // Any full drain resets the backoff to 10 s.
            ExecutionState.SUCCESS -> REQUEST_FALLBACK_DELAY_MILLIS
          }
        } else {
          // When offline, the queue is left untouched and checked again after 45 s plus the 1 s
          // loop pause.
          delay(AWAIT_CONNECTIVITY_MILLIS)
        }

        delay(REQUEST_LOOP_DELAY_MILLIS)
      }
    }
  }

  /**
   * Synchronized so the loop and RequestAsyncTask's direct call never both send the head request
   * at once.
   */
  @Synchronized
  fun execute(): ExecutionState {
    while (queue.size() > 0) {
      queue.get()?.let { request ->
        if (request.request.createdAt.time + request.request.priority.ttlInMillis < systemCurrentTime()) {
          Log.warn("Request has expired: ${request.request}")
          queue.remove(request)

          return@let
        }

        try {
          Log.debug("Trying to send request: ${request.request}")

          val response = httpClient.send(
            request.request.copy(
              body =
              request.request.body?.let {
                // Adding the pairs overwrites any existing sentAt or ntpSentAt keys. ntpSentAt is
                // added only when NTP time is available, and a null body is sent unchanged.
                it + ("sentAt" to systemCurrentDate()) +
                  (ntpService.now()?.let { trustedTime -> mapOf("ntpSentAt" to trustedTime) } ?: emptyMap())
              }
            )
          )
          Log.debug("Request returned with status code ${response.code}")

          if (!response.body.isNullOrEmpty()) {
            Log.debug("Response body: ${response.body}")
          }

          // Every 2xx and every 4xx except 403 is final and removed. A 403, 3xx, 5xx or any other
          // code keeps the request at the head, e.g. a 503 is retried after backoff.
          when (response.code) {
            in 200..299, in 400..402, in 404..499 -> {
              queue.remove(request)
            }
            else -> {
              return ExecutionState.FAILURE
            }
          }
        } catch (exception: Exception) {
          Log.warn("Failed to send request: ${exception.message}", exception)
          return ExecutionState.FAILURE
        }
      }
    }

    return ExecutionState.SUCCESS
  }

  companion object {
    /**
     * Once set, later calls reuse it and ignore their context argument.
     */
    private var instance: RequestWorker? = null

    /**
     * If the same worker is already running it's retrieved,
     * otherwise a new one is created and returned
     *
     * @param context It's required to work
     *
     * @return [RequestWorker]
     */
    @Synchronized
    fun getInstance(
      context: Context
    ): RequestWorker = instance ?: RequestWorker(
        OkHttpClient.getInstance(context),
        TrueTimeNtpService.getInstance(),
        RequestQueueDbService.getInstance(context, AnalyticsService.moshi),
        StorageService.getInstance(context),
        AnalyticsService.moshi,
        context
      ).also { instance = it }

    private const val MAX_REQUEST_FALLBACK_DELAY_MILLIS = 5 * 60 * 1000L
    private const val REQUEST_FALLBACK_DELAY_FACTOR = 2.0
    private const val REQUEST_FALLBACK_DELAY_MILLIS = 10_000L
    private const val REQUEST_LOOP_DELAY_MILLIS = 1_000L
    private const val AWAIT_CONNECTIVITY_MILLIS = 45_000L
  }
}
