/*
 * Builds and wires the analytics SDK's collaborators when constructed, then on the suspend init
 * call either creates a device record or refreshes the stored one, refreshes the session and
 * starts the workers. Construction order matters: the configuration service must exist before the
 * cloud service, session service and session worker that read its feature and session settings.
 * The request worker must exist before its queue is handed to the session, device and event
 * services. The companion holds state shared by every instance: two single-thread coroutine
 * dispatchers and one Moshi instance.
 */
package com.drabeza.faster.sdk.analytics.service

import android.content.Context
import com.drabeza.faster.sdk.analytics.model.serialization.FasterJsonAdapterFactory
import com.drabeza.faster.sdk.analytics.persistence.DeviceStore
import com.drabeza.faster.sdk.analytics.persistence.SessionStore
import com.drabeza.faster.sdk.analytics.worker.request.RequestWorker
import com.drabeza.faster.sdk.analytics.worker.session.SessionWorker
import com.drabeza.faster.sdk.configuration.FasterConfiguration
import com.drabeza.faster.sdk.services.cloud.CloudService
import com.drabeza.faster.sdk.services.configuration.ConfigurationService
import com.drabeza.faster.sdk.services.lifecycle.LifecycleService
import com.drabeza.faster.sdk.services.lifecycle.LifecycleState
import com.drabeza.faster.sdk.services.ntp.TrueTimeNtpService
import com.drabeza.faster.sdk.services.queue.PersistentRequestQueue
import com.drabeza.faster.sdk.services.request.RequestJobScheduler
import com.drabeza.faster.sdk.services.storage.StorageService
import com.drabeza.faster.sdk.util.Log
import com.squareup.moshi.Moshi
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher

internal class AnalyticsService(
        private val context: Context,
        private val lifecycleService: LifecycleService,
        periodServiceInMillis: Long?,
        presetConfiguration: FasterConfiguration? = null
) {
    companion object {
        /**
         * Each dispatcher is backed by a single thread, so coroutines dispatched on it run one at
         * a time; both are var, so they can be replaced.
         */
        internal var fasterCoroutineContext = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        internal var subscriberCoroutineContext = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

        /**
         * The one Moshi instance passed to DeviceStore and SessionStore, with the adapters from
         * FasterJsonAdapterFactory registered.
         */
        internal val moshi = Moshi.Builder()
                .add(FasterJsonAdapterFactory())
                .build()
    }

    private val ntpService: TrueTimeNtpService
    private val storageService: StorageService
    private val configurationService: ConfigurationService
    private val cloudService: CloudService
    private val deviceStore: DeviceStore
    private val sessionStore: SessionStore
    val sessionService: SessionService
    val deviceService: DeviceService
    val eventService: EventService
    private val persistentQueueService: PersistentRequestQueue
    private val requestWorker: RequestWorker
    private val sessionWorker: SessionWorker

    private val lastCheckpoint: Long?

    init {
        Log.info("Faster SDK [Analytics] started...")

        ntpService = TrueTimeNtpService.getInstance()
        storageService = StorageService.getInstance(context)
        configurationService = ConfigurationService.getInstance(context, presetConfiguration)
        cloudService = CloudService(context, configurationService.feature(), storageService)
        deviceStore = DeviceStore(context, storageService, moshi)
        sessionStore = SessionStore(storageService, moshi)
        lastCheckpoint = sessionStore.getCheckpoint()
        requestWorker = RequestWorker.getInstance(context)
        // The queue owned by the request worker is shared with the session, device and event
        // services, so requests they enqueue go into that worker's queue.
        persistentQueueService = requestWorker.queue
        sessionService = SessionService(lifecycleService, sessionStore, ntpService, persistentQueueService, configurationService.session())
        deviceService = DeviceService(lifecycleService, context, deviceStore, sessionService, cloudService, ntpService, persistentQueueService)
        eventService = EventService(deviceStore, sessionService, ntpService, persistentQueueService, lifecycleService)
        sessionWorker = SessionWorker(this, configurationService.session())

        // Scheduling happens during construction, before init is called, using the period passed
        // in, which may be null.
        RequestJobScheduler.schedule(context, periodServiceInMillis)
    }

    suspend fun init(trackInstall: Boolean) {
        // No stored device data means a first run, so a device is created instead of refreshed.
        if (deviceStore.data == null) {
            val device = deviceService.create(trackInstall)
            Log.debug("New device: ${device.id}")
        } else {
            val refreshed = deviceService.refresh()
            // The session is reset only when the refresh reports a change and the app is in the
            // foreground; a refresh in the background leaves the session as it is.
            if (refreshed && lifecycleService.state == LifecycleState.FOREGROUND) {
                sessionService.reset()
            }
        }
        sessionService.refresh()
        // In background the lifecycle service starts the worker once the app comes to the foreground
        if (lifecycleService.state == LifecycleState.FOREGROUND) {
            requestWorker.start()
        } else {
            lifecycleService.requestWorker = requestWorker
        }
        // Unlike the request worker, the session worker is started in every lifecycle state.
        sessionWorker.start()
    }
}
