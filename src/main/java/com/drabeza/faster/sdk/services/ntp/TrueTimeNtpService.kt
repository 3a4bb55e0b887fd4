/*
 * Implements NtpService by storing a measured offset from the phone clock, which now adds to the
 * current time. Creating the service starts the first sync. Each now call made while no offset is
 * known asks for another sync, and sync limits how often that happens.
 */
package com.drabeza.faster.sdk.services.ntp

import com.drabeza.faster.sdk.extensions.systemCurrentTime
import com.drabeza.faster.sdk.util.Log
import java.net.InetAddress
import java.util.Date
import kotlin.concurrent.thread
import org.apache.commons.net.ntp.NTPUDPClient

/**
 * True time from an SNTP server: the offset of the phone's clock is measured in the background,
 * and again after a failed try once [RETRY_MILLIS] have passed. The host is the JVM setting
 * `faster.ntpHost` when given.
 */
class TrueTimeNtpService private constructor(private val host: String) : NtpService {

    @Volatile
    private var offset: Long? = null
    @Volatile
    private var syncing = false
    @Volatile
    private var lastTry = 0L

    override fun now(): Date? {
        // Once an offset is known it is never measured again, so later changes to the phone clock
        // shift the result.
        val knownOffset = offset ?: return null.also { sync() }
        return Date(systemCurrentTime() + knownOffset)
    }

    @Synchronized
    private fun sync() {
        // lastTry starts at 0, so the first call always runs. A try at time t blocks further tries
        // until t + 60_000 ms, so a now() at t + 30_000 returns null without syncing.
        if (syncing || systemCurrentTime() - lastTry < RETRY_MILLIS) return
        syncing = true
        lastTry = systemCurrentTime()
        thread(isDaemon = true, name = "faster-ntp") {
            val client = NTPUDPClient()
            try {
                client.setDefaultTimeout(TIMEOUT_MILLIS)
                val info = client.getTime(InetAddress.getByName(host))
                // computeDetails must run before the offset is read, because it derives the offset
                // from the packet's timestamps.
                info.computeDetails()
                offset = info.offset
                Log.debug("NTP offset: ${info.offset} ms")
            } catch (exception: Exception) {
                Log.warn("NTP sync with $host failed: ${exception.message}")
            } finally {
                client.close()
                // This runs in finally, so after a failure the next try can still happen once the
                // retry window has passed.
                syncing = false
            }
        }
    }

    companion object {
        private const val DEFAULT_HOST = "time.google.com"
        private const val TIMEOUT_MILLIS = 5_000
        private const val RETRY_MILLIS = 60_000L

        private var instance: TrueTimeNtpService? = null

        @Synchronized
        fun getInstance(): TrueTimeNtpService = instance
                ?: TrueTimeNtpService(System.getProperty("faster.ntpHost") ?: DEFAULT_HOST).also {
                    instance = it
                    it.sync()
                }
    }
}
