/*
 * Schedules, cancels and checks local notifications for Unity. scheduleNotification builds the
 * Notification ahead of time and puts it in a broadcast intent aimed at NotificationPublisher. It
 * then registers that intent with AlarmManager, so the receiver posts the notification at the
 * chosen time, and it reports the outcome to a named Unity object and method. The identifier
 * serves as the PendingIntent request code and as the posted notification id, which lets
 * removeNotification find the same alarm again.
 */
package com.drabeza.playkids.voxel.plugins.notification

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import com.drabeza.playkids.voxel.R
import com.drabeza.playkids.voxel.base.UnityPlayerActivity
import com.drabeza.playkids.voxel.plugins.UnityPlugin

object NotificationPlugin: UnityPlugin() {

    private const val HOME_URI = "craftylands://home"

    private const val NOTIFICATION_CHANNEL = "crafty_lands_default"

    private val NOTIFICATION_COLOR = Color.argb(255, 229, 133, 69)

    /**
     * Wait 100 ms, vibrate 250, pause 100, vibrate 500; used on both the channel and each
     * notification.
     */
    private val vibrationPattern = longArrayOf(100, 250, 100, 500)

    /**
     * Unity receives these constant names as they are, through toString, so renaming one changes
     * the string it gets.
     */
    enum class NotificationError {
        notificationOnPast, notAllowed, invalid, unknown
    }

    fun scheduleNotification(callbackObjectName: String,
                             callbackSuccessMethodName: String,
                             callbackErrorMethodName: String,
                             identifier: Int,
                             unixTimeDate: Long,
                             title: String,
                             text: String,
                             deepLink: String?) {

        // Unity passes seconds, while AlarmManager and setWhen take milliseconds, so 5 becomes
        // 5000.
        val dateScheduled = unixTimeDate * 1000

        // A time earlier than now reports notificationOnPast and schedules nothing; a time equal
        // to now passes.
        if (isNotificationTimeOnPast(dateScheduled)) {
            UnityPlayerActivity.sendMessageToUnity(callbackObjectName, callbackErrorMethodName, NotificationError.notificationOnPast.toString())
            return
        }

        // Cancels any earlier alarm with the same identifier before the new one is set.
        removeNotification(intArrayOf(identifier))

        // With no activity attached, nothing is scheduled and neither Unity callback is sent.
        val context: Context = this.activity?.applicationContext ?: return
        createNotificationChannel(context)

        val notification = buildNotification(context, title, text, dateScheduled, deepLink)
        // With the identifier as request code and FLAG_UPDATE_CURRENT, scheduling the same
        // identifier again updates the extras of a matching PendingIntent instead of adding a
        // second one.
        val pendingIntent = PendingIntent.getBroadcast(context,
                identifier,
                buildNotificationIntent(context, identifier, notification, deepLink),
                PendingIntent.FLAG_UPDATE_CURRENT)

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC_WAKEUP uses wall-clock time and wakes the device; on newer Android versions set may
        // deliver later than asked.
        alarmManager.set(AlarmManager.RTC_WAKEUP, dateScheduled, pendingIntent)

        // On success the identifier is sent back as a string.
        UnityPlayerActivity.sendMessageToUnity(callbackObjectName, callbackSuccessMethodName, identifier.toString())
    }

    private fun isNotificationTimeOnPast(dateScheduled: Long): Boolean {
        return dateScheduled < System.currentTimeMillis()
    }

    private fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O on; recreating an existing channel does not reset
            // settings the user changed.
            val notificationChannel = NotificationChannel(NOTIFICATION_CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            notificationChannel.lightColor = NOTIFICATION_COLOR
            notificationChannel.vibrationPattern = vibrationPattern

            val notificationManager = context.getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(notificationChannel)
        }
    }

    private fun buildNotification(context: Context, titleText: String, contentText: String, dateScheduled: Long, deeplink: String?): Notification {
        // A null or empty deep link falls back to the home URI.
        val deeplinkString = if (deeplink.isNullOrEmpty()) HOME_URI else deeplink
        val uri = Uri.parse(deeplinkString)
        val homeIntent = Intent(Intent.ACTION_VIEW, uri)
        // SINGLE_TOP reuses the activity already on top instead of stacking a new one.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val deeplinkIntent = PendingIntent.getActivity(context, 0, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val notificationBuilder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                .setContentText(contentText)
                .setAutoCancel(true)
                .setVibrate(vibrationPattern)
                .setWhen(dateScheduled)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.notification_large_icon))
                .setSmallIcon(R.drawable.icon_notification)
                .setColor(NOTIFICATION_COLOR)
                .setContentIntent(deeplinkIntent)

        // An empty title leaves the title unset instead of showing a blank one.
        if (titleText.isNotEmpty()) {
            notificationBuilder.setContentTitle(titleText)
        }

        return notificationBuilder.build()
    }

    private fun buildNotificationIntent(context: Context, identifier: Int, notification: Notification, deeplink: String?): Intent {
        val notificationIntent = Intent(context, NotificationPublisher::class.java)
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, identifier)
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification)
        // Here only null falls back to the home URI; an empty string is stored as is.
        notificationIntent.putExtra(NotificationPublisher.DEEPLINK_KEY, deeplink ?: HOME_URI)
        return notificationIntent
    }

    /**
     * Cancels alarms by rebuilding a PendingIntent that matches the scheduled one, with the same
     * receiver class and request code, since extras are ignored when matching. A notification that
     * is already shown stays on screen.
     */
    fun removeNotification(identifiers: IntArray) {
        val context: Context = this.activity?.applicationContext ?: return

        identifiers.forEach { identifier ->
            val notificationIntent = Intent(context, NotificationPublisher::class.java)
            notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, identifier)

            // This creates the PendingIntent if none exists, so an identifier that was never
            // scheduled causes no error.
            val pendingIntent = PendingIntent.getBroadcast(context, identifier, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            pendingIntent.cancel()
        }
    }

    /**
     * Gives false when no activity is attached; otherwise it tells whether the user has
     * notifications enabled for the app.
     */
    fun isRegisteredForNotifications(): Boolean {
        return this.activity?.applicationContext?.let { context ->
            val notificationManagerCompat = NotificationManagerCompat.from(context)

            notificationManagerCompat.areNotificationsEnabled()
        } ?: false
    }

}
