/*
 * Builds, saves and reports the device record used by analytics. create collects fresh device
 * data, saves it in DeviceStore, tells onCreate subscribers, then queues a create request that
 * also carries a newly created session. refresh collects the data again and passes it to update
 * only when it differs from what is stored. update saves changed data, tells onUpdate subscribers
 * and queues an update request. Both kinds of request go to the persistent queue with ESSENTIAL
 * priority.
 */
package com.drabeza.faster.sdk.analytics.service

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import com.drabeza.faster.sdk.analytics.model.Device
import com.drabeza.faster.sdk.analytics.model.DeviceData
import com.drabeza.faster.sdk.analytics.model.Session
import com.drabeza.faster.sdk.analytics.model.requests.CreateDeviceRequestBody
import com.drabeza.faster.sdk.analytics.model.requests.Request
import com.drabeza.faster.sdk.analytics.model.requests.RequestPriority
import com.drabeza.faster.sdk.analytics.model.requests.UpdateDeviceRequestBody
import com.drabeza.faster.sdk.analytics.persistence.DeviceStore
import com.drabeza.faster.sdk.configuration.BuildConfiguration
import com.drabeza.faster.sdk.configuration.FasterConfiguration
import com.drabeza.faster.sdk.extensions.advertisingId
import com.drabeza.faster.sdk.extensions.androidId
import com.drabeza.faster.sdk.extensions.getCarrier
import com.drabeza.faster.sdk.extensions.packageInfo
import com.drabeza.faster.sdk.extensions.subscribe
import com.drabeza.faster.sdk.extensions.systemCurrentDate
import com.drabeza.faster.sdk.extensions.systemLanguage
import com.drabeza.faster.sdk.extensions.systemTimezone
import com.drabeza.faster.sdk.services.cloud.CloudService
import com.drabeza.faster.sdk.services.http.FasterServerAPI
import com.drabeza.faster.sdk.services.lifecycle.LifecycleService
import com.drabeza.faster.sdk.services.lifecycle.LifecycleState
import com.drabeza.faster.sdk.services.ntp.NtpService
import com.drabeza.faster.sdk.services.queue.PersistentRequestQueue
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import java.util.Date
import java.util.UUID

class DeviceService(
        private val lifecycleService: LifecycleService,
        private val context: Context,
        private val deviceStore: DeviceStore,
        private val sessionService: SessionService,
        private val cloudService: CloudService,
        private val ntpService: NtpService,
        private val queue: PersistentRequestQueue
) {
    /**
     * Both channels are conflated, so a subscriber that falls behind receives only the newest
     * device and skips older ones, and sending to them never waits for a reader.
     */
    private val onCreateChannel = Channel<Device>(Channel.CONFLATED)
    private val onUpdateChannel = Channel<Device>(Channel.CONFLATED)

    /**
     * Sets up a brand new device record and returns it, queuing its create request as a side
     * effect.
     */
    suspend fun create(trackInstall: Boolean): Device {
        val device = newInstance()

        // The data is saved before subscribers are told and before the request is queued, so
        // anything reading the store after notification already sees the new device.
        deviceStore.data = DeviceData(device)
        onCreateChannel.send(device)

        // The create request carries the device, a session made by sessionService.create(true),
        // the install flag, whether the app was in the background, the local clock time and the
        // NTP time, which may be null.
        send(buildCreateDeviceRequest(
                device,
                sessionService.create(true),
                trackInstall,
                lifecycleService.state == LifecycleState.BACKGROUND,
                systemCurrentDate(),
                ntpService.now()
        ))

        return device
    }

    /**
     * Returns false at once when no device data has been stored yet. Otherwise it returns true
     * only if fresh data differs from the stored data, for example after the system language
     * changes, in which case update saves the data and queues a request.
     */
    suspend fun refresh(): Boolean {
        val id = deviceStore.id
        val newInstall = deviceStore.isNewInstall
        val oldData = deviceStore.data ?: return false

        // The push token and properties are copied from the stored data, so these two fields can
        // never be the cause of a difference.
        val newData = collectDeviceData().copy(
            pushToken = oldData.pushToken,
            properties = oldData.properties
        )

        if (oldData != newData) {
            update(Device(id, newData, newInstall))

            return true
        }

        return false
    }

    /**
     * When block is given and returns a device, that device is returned but not stored. If block
     * returns null or is absent, the stored device is returned. The result is null when the store
     * holds no device.
     */
    fun get(block: ((Device) -> Device?)? = null): Device? {
        deviceStore.device?.let { device ->
            block?.invoke(device)?.let {
                return it
            }

            return device
        }

        return null
    }

    /**
     * Does nothing when the device's data equals the stored data: nothing is saved, no subscriber
     * is told and no request is queued.
     */
    fun update(device: Device) {
        val data = DeviceData(device)

        if (data != deviceStore.data) {
            deviceStore.data = data
            // offer on a conflated channel does not suspend, which lets this method stay
            // non-suspending.
            onUpdateChannel.offer(device)

            send(buildUpdateDeviceRequest(device, systemCurrentDate(), ntpService.now()))
        }
    }

    /**
     * The returned Job can be cancelled to stop receiving devices.
     */
    fun onCreate(block: (Device) -> Unit): Job = subscribe(onCreateChannel, block, AnalyticsService.subscriberCoroutineContext)

    fun onUpdate(block: (Device) -> Unit): Job = subscribe(onUpdateChannel, block, AnalyticsService.subscriberCoroutineContext)

    private fun send(request: Request) {
        queue.add(request)
    }

    /**
     * Keeps the stored id and install flag but collects the data fresh.
     */
    internal suspend fun newInstance() = Device(
            id = deviceStore.id,
            data = collectDeviceData(),
            isNewInstall = deviceStore.isNewInstall
    )

    /**
     * The lint suppression covers reading the Android ID as vendorId. Push token and properties
     * are not gathered here.
     */
    @SuppressLint("HardwareIds")
    internal suspend fun collectDeviceData() = DeviceData(
            platform = FasterConfiguration.PLATFORM,
            appVersion = packageInfo(context).versionName,
            system = FasterConfiguration.SYSTEM,
            systemVersion = Build.VERSION.RELEASE,
            manufacturer = Build.MANUFACTURER,
            deviceModel = Build.MODEL,
            sdkVersion = BuildConfiguration.versionName,
            vendorId = androidId(context),
            advertisingId = advertisingId(context),
            cloudId = cloudService.getCloudId(),
            carrierId = getCarrier(context),
            timezone = systemTimezone(),
            language = systemLanguage()
    )

    /**
     * Builds a create request whose body merges device fields, session fields, the two flags and
     * both timestamps into a map.
     */
    private fun buildCreateDeviceRequest(
            device: Device,
            session: Session,
            trackInstall: Boolean,
            createdInBackground: Boolean,
            localTimestamp: Date,
            ntpLocalTimestamp: Date?
    ) = Request(
            FasterServerAPI.CREATE_DEVICE_METHOD,
            "v1/device",
            CreateDeviceRequestBody(
                    // FROM DEVICE
                    id = device.id,
                    platform = device.platform,
                    appVersion = device.appVersion,
                    system = device.system,
                    systemVersion = device.systemVersion,
                    manufacturer = device.manufacturer,
                    deviceModel = device.deviceModel,
                    sdkVersion = device.sdkVersion,
                    vendorId = device.vendorId,
                    advertisingId = device.advertisingId,
                    cloudId = device.cloudId,
                    carrierId = device.carrierId,
                    pushToken = device.pushToken,
                    timezone = device.timezone,
                    language = device.language,
                    properties = device.properties,
                    // FROM SESSION
                    sessionId = session.id,
                    sessionGeoPoint = session.geoPoint,
                    sessionProperties = session.properties,
                    // OTHERS
                    createdInBackground = createdInBackground,
                    userId = session.userId,
                    trackInstall = trackInstall,
                    timestamp = localTimestamp,
                    timezoneTimestamp = ntpLocalTimestamp
            ).toMap(),
            RequestPriority.ESSENTIAL
    )

    /**
     * The device id is put into the path, so a device with id X is updated at "v1/device/X". The
     * body sends versions, push token, cloud and carrier ids, timezone, language and properties,
     * but not platform, manufacturer, model, vendor or advertising ids.
     */
    private fun buildUpdateDeviceRequest(
            device: Device,
            localTimestamp: Date,
            ntpLocalTimestamp: Date?
    ) = Request(
            FasterServerAPI.UPDATE_DEVICE_METHOD,
            "v1/device/{id}".replace("{id}", device.id.toString()),
            UpdateDeviceRequestBody(
                    id = device.id,
                    deviceSystemVersion = device.systemVersion,
                    deviceAppVersion = device.appVersion,
                    deviceSdkVersion = device.sdkVersion,
                    devicePushToken = device.pushToken,
                    deviceCloudId = device.cloudId,
                    deviceCarrierId = device.carrierId,
                    deviceTimezone = device.timezone,
                    deviceLanguage = device.language,
                    deviceProperties = device.properties,
                    timestamp = localTimestamp,
                    timezoneTimestamp = ntpLocalTimestamp
            ).toMap(),
            RequestPriority.ESSENTIAL
    )
}
