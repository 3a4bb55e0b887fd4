/*
 * Plays a short game session end to end. The activity starts, the SDK starts through FasterPlugin,
 * and a user id and a typed event are sent. Three notifications are scheduled and one removed, the
 * alarms fire, and the game leaves the screen so buffered events go out. It then prints Unity's
 * messages, the posted notifications and the backend's records.
 */
package com.drabeza.playkids.voxel

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer
import android.content.Context
import android.os.Looper
import com.drabeza.faster.sdk.await
import com.drabeza.faster.sdk.startBackend
import com.drabeza.playkids.voxel.base.UnityPlayerActivity
import com.drabeza.playkids.voxel.plugins.faster.FasterPlugin
import com.drabeza.playkids.voxel.plugins.notification.NotificationPlugin
import com.unity3d.player.UnityPlayer
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The example: does Unity's part against the game's plug-ins and prints what came of it.
 * Run: mvn -B test -Dtest=UnityExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class UnityExample {

    @Test
    fun run() {
        val backend = startBackend()
        // What Android does at process start, then the game's activity comes to the front.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "com.drabeza.playkids.voxel.lifecycle-process")
        val game = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
        val context = game.get().applicationContext

        FasterPlugin.start(context)
        // FasterPlugin.faster stays null until the SDK has started, so the calls below wait for
        // it.
        await("the SDK") { FasterPlugin.faster != null }
        FasterPlugin.setUserId("account-42")
        // Each dimension is a JSON string giving a type and its data as text; the plug-in turns
        // them into typed values.
        FasterPlugin.logEvent("level_end", hashMapOf(
            "level" to """{"type":"Int","data":"3"}""",
            "won" to """{"type":"Bool","data":"true"}""",
            "hero" to """{"type":"String","data":"knight"}""",
            "time" to """{"type":"Float","data":"81.5"}"""
        ), 1)

        // Times are in seconds since the epoch: milliseconds divided by 1000, plus 3600 for one
        // hour ahead.
        val inAnHour = System.currentTimeMillis() / 1000 + 3600
        NotificationPlugin.scheduleNotification("Notifications", "OnScheduled", "OnFailed", 1, inAnHour, "Your world waits", "Come back and build!", "")
        NotificationPlugin.scheduleNotification("Notifications", "OnScheduled", "OnFailed", 2, inAnHour, "Free chest", "Open it now", "craftylands://shop")
        // inAnHour minus 7200 is an hour ago, so this one is refused with an OnFailed message and
        // gets no alarm.
        NotificationPlugin.scheduleNotification("Notifications", "OnScheduled", "OnFailed", 3, inAnHour - 7200, "Too late", "", null)
        // Cancels identifier 2's alarm. The filter below skips canceled alarms, so only
        // notification 1 posts, and its empty deep link opens the game's home.
        NotificationPlugin.removeNotification(intArrayOf(2))
        val allowed = NotificationPlugin.isRegisteredForNotifications()

        // The alarms fire; only the pending ones post.
        val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        // send fires each alarm's PendingIntent; idling the main looper afterwards runs the
        // receivers.
        alarms.map { it.operation!! }.filterNot { shadowOf(it).isCanceled }.forEach { it.send() }
        ShadowLooper.idleMainLooper()

        // The game leaves the screen: the buffered events go.
        game.pause().stop()
        // The process lifecycle reports the stop only after a short delay on the main looper;
        // advancing the looper one second lets it through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        await("the events") { backend.events.any { it["name"] == "level_end" } }

        println("== What Unity was told")
        // UnityPlayer.messages holds each message sent to Unity as game object, method and text.
        UnityPlayer.messages.forEach { (gameObject, method, message) -> println("$gameObject.$method(\"$message\")") }
        println("Notifications allowed: $allowed")
        println("== What was posted")
        shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.forEach {
            println("${it.extras.getString(Notification.EXTRA_TITLE)}: ${it.extras.getString(Notification.EXTRA_TEXT)} -> ${shadowOf(it.contentIntent).savedIntent.data}")
        }
        println("== What the backend holds")
        println("Requests: ${backend.log}")
        backend.devices.values.forEach { println("Device: $it") }
        backend.sessions.values.forEach { println("Session: $it") }
        backend.events.forEach { println("Event: $it") }
        backend.stop()
    }
}
