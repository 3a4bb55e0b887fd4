/*
 * Checks the notification plug-in. Scheduling reports back to Unity and sets an alarm, and a past
 * time is refused. Removing cancels only the named alarm. Permission depends on both the system
 * setting and a running Unity activity. Each test starts the game's activity first and clears the
 * recorded Unity messages.
 */
package com.drabeza.playkids.voxel.plugins

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.net.Uri
import android.os.Looper
import com.drabeza.playkids.voxel.base.UnityPlayerActivity
import com.drabeza.playkids.voxel.plugins.notification.NotificationPlugin
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationPluginTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Getters, so each use fetches the service's shadow again.
     */
    private val alarms get() = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications get() = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    /**
     * An hour ahead, in seconds since the epoch, the unit the plug-in takes.
     */
    private val inAnHour = System.currentTimeMillis() / 1000 + 3600

    @Before
    fun launchTheGame() {
        Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
        // Clears messages left by setup or earlier tests, so each test's single() sees only its
        // own.
        UnityPlayer.messages.clear()
    }

    /**
     * The callback object and method names are fixed here, and the Unity messages checked below
     * echo them.
     */
    private fun schedule(identifier: Int, time: Long, deepLink: String?) = NotificationPlugin.scheduleNotification(
        "Notifications", "OnScheduled", "OnFailed", identifier, time, "Come back", "Your world waits", deepLink)

    private fun fire(alarm: PendingIntent?) {
        alarm!!.send()
        // Running the main looper lets the alarm's broadcast reach its receiver and post.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aScheduledNotificationIsPostedWhenItsAlarmFires() {
        schedule(7, inAnHour, "")

        // Success is reported as OnScheduled, with the identifier as text.
        assertEquals(listOf("Notifications", "OnScheduled", "7"), UnityPlayer.messages.single().toList())
        val alarm = alarms.scheduledAlarms.single()
        // The alarm time is in milliseconds: the given seconds times 1000.
        assertEquals(inAnHour * 1000, alarm.triggerAtTime)
        fire(alarm.operation)
        val posted = notifications.getNotification(7)
        assertEquals("Come back", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Your world waits", posted.extras.getString(Notification.EXTRA_TEXT))
        // An empty deep link opens the game's home.
        assertEquals(Uri.parse("craftylands://home"), shadowOf(posted.contentIntent).savedIntent.data)
    }

    @Test
    fun aTimeInThePastIsRefused() {
        schedule(8, System.currentTimeMillis() / 1000 - 60, "craftylands://shop")

        // A time 60 s ago yields OnFailed with the reason notificationOnPast, and no alarm is set.
        assertEquals(listOf("Notifications", "OnFailed", "notificationOnPast"), UnityPlayer.messages.single().toList())
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun removedNotificationsAreNeverPosted() {
        schedule(1, inAnHour, null)
        schedule(2, inAnHour, "craftylands://shop")
        // The checks below take the alarm with the lower request code as identifier 1's. The
        // destructuring throws if there are fewer than two alarms.
        val (first, second) = alarms.scheduledAlarms.map { it.operation }.sortedBy { shadowOf(it).requestCode }

        NotificationPlugin.removeNotification(intArrayOf(1))

        assertTrue(shadowOf(first).isCanceled)
        assertFalse(shadowOf(second).isCanceled)
        // Only the kept alarm fires. Nothing must be posted under identifier 1, and identifier 2
        // opens its own deep link.
        fire(second)
        assertNull(notifications.getNotification(1))
        assertEquals(Uri.parse("craftylands://shop"), shadowOf(notifications.getNotification(2).contentIntent).savedIntent.data)
    }

    @Test
    fun notificationsAreAllowedWhileTheSettingSaysSoAndTheGameRuns() {
        assertTrue(NotificationPlugin.isRegisteredForNotifications())
        notifications.setNotificationsEnabled(false)
        assertFalse(NotificationPlugin.isRegisteredForNotifications())
        notifications.setNotificationsEnabled(true)
        // With no current Unity activity, the plug-in reports false even though the setting allows
        // notifications.
        UnityPlayer.currentActivity = null
        assertFalse(NotificationPlugin.isRegisteredForNotifications())
    }
}
