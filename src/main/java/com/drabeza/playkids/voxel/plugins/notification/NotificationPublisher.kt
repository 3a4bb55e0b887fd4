/*
 * Receives the alarm broadcast set up by NotificationPlugin. It posts the Notification carried in
 * the intent extras under the identifier used to schedule it.
 */
package com.drabeza.playkids.voxel.plugins.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Parcelable

class NotificationPublisher : BroadcastReceiver() {

    /**
     * These keys must match the extras written by NotificationPlugin.
     */
    companion object {
        const val NOTIFICATION_ID = "notification-id"
        const val NOTIFICATION = "notification"
        const val DEEPLINK_KEY = "deeplink_key"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The cast throws if the extra is missing, since null cannot be cast to Notification.
        val notification = intent.getParcelableExtra<Parcelable>(NOTIFICATION) as Notification
        // A missing id defaults to 0.
        notificationManager.notify(intent.getIntExtra(NOTIFICATION_ID, 0), notification)
    }
}
