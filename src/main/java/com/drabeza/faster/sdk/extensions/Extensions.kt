/*
 * Small helpers that read facts from the phone and platform for device data, plus the bridge from
 * a channel to a callback. The clock helpers keep all current-time reads in one place. Most
 * lookups return null where the phone has no answer.
 */
package com.drabeza.faster.sdk.extensions

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.provider.Settings
import android.telephony.TelephonyManager
import com.drabeza.faster.sdk.Faster
import com.drabeza.faster.sdk.util.Log
import com.drabeza.faster.sdk.util.sanitize
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The advertising id from Google Play services, read off the main thread; null where the phone
 * has no Play services or the user limited ad tracking.
 */
internal suspend fun advertisingId(context: Context): String? = withContext(Dispatchers.IO) {
    try {
        // takeUnless turns the info into null when ad tracking is limited; any exception, such as
        // from missing Play services, is logged and also gives null.
        AdvertisingIdClient.getAdvertisingIdInfo(context).takeUnless { it.isLimitAdTrackingEnabled }?.id
    } catch (exception: Exception) {
        Log.warn("Advertising id not available: ${exception.message}")
        null
    }
}

internal fun androidId(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

internal fun getCarrier(context: Context): String? =
        (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?)?.networkOperatorName?.let { sanitize(it) }

internal fun packageInfo(context: Context): PackageInfo =
        context.packageManager.getPackageInfo(context.packageName, 0)

/**
 * Hands each element of the channel to the block, on the given context, until the job is
 * cancelled.
 */
internal fun <T> subscribe(channel: Channel<T>, block: (T) -> Unit, coroutineContext: CoroutineContext): Job =
        Faster.fasterScope.launch(coroutineContext) {
            // The loop also ends when the channel is closed, and an exception thrown by block ends
            // it too.
            for (element in channel) {
                block(element)
            }
        }

/**
 * Wrappers over Date() and currentTimeMillis, so every SDK timestamp comes from one call site.
 */
internal fun systemCurrentDate() = Date()

internal fun systemCurrentTime() = System.currentTimeMillis()

/**
 * Locale.toString gives forms such as en_US.
 */
internal fun systemLanguage(): String = Locale.getDefault().toString()

/**
 * A zone id such as Europe/Paris.
 */
internal fun systemTimezone(): String = TimeZone.getDefault().id

/**
 * Null when it can't be known (no ACCESS_NETWORK_STATE permission).
 */
@Suppress("DEPRECATION")
internal fun Context.hasNetworkConnectivity(): Boolean? {
    if (!checkPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)) return null
    val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return null
    // No active network gives false, which differs from null: null means the permission or the
    // service was missing.
    return manager.activeNetworkInfo?.isConnected ?: false
}

/**
 * checkCallingOrSelfPermission also counts a permission held by an IPC caller, not only by this
 * app.
 */
internal fun Context.checkPermission(permission: String): Boolean =
        checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

/**
 * A string meta-data of the manifest's application element.
 */
internal fun Context.metadata(key: String): String? =
        packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData?.getString(key)
