/*
 * Registers periodic background work. On API 21 and later it is a JobScheduler job running
 * RequestJobService, and below that a repeating alarm that broadcasts to RequestAlarmReceiver.
 * Both take an optional period and use a default when it is null.
 */
package com.drabeza.faster.sdk.services.request

import android.Manifest.permission.RECEIVE_BOOT_COMPLETED
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import com.drabeza.faster.sdk.extensions.checkPermission
import com.drabeza.faster.sdk.util.Log

object RequestJobScheduler {
    private const val JOB_ID                       = 1024
    /**
     * 30 × 60 × 1,000 = 1,800,000 ms, which is 30 minutes, the job period when none is given.
     */
    private const val DEFAULT_PERIOD_MILLIS        = 30L * 60L * 1_000L

    /**
     * Schedule the job
     *
     * @param context the Android context
     * @param periodInMillis repeating interval
     */
    fun schedule(context: Context, periodInMillis: Long?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scheduleJob(context, periodInMillis)
        } else {
            scheduleAlarm(context, periodInMillis)
        }
    }

    @SuppressLint("MissingPermission") /* ignore the RECEIVE_BOOT_COMPLETED */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun scheduleJob(context: Context, periodInMillis: Long?) {
        // Any failure while building or scheduling the job is logged rather than thrown.
        try {
            val jobName = ComponentName(context, RequestJobService::class.java)

            val jobInfoBuilder = JobInfo.Builder(JOB_ID, jobName).apply {
                // Keeping the job across reboots needs RECEIVE_BOOT_COMPLETED, so persistence is
                // requested only when that permission is granted.
                if (context.checkPermission(RECEIVE_BOOT_COMPLETED)) {
                    setPersisted(true)
                }

                // The job runs only while the device is idle and on an unmetered network.
                setRequiresDeviceIdle(true)
                setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                setPeriodic(periodInMillis ?: DEFAULT_PERIOD_MILLIS)
            }

            val jobScheduler: JobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            jobScheduler.schedule(jobInfoBuilder.build())
        } catch (ex: Exception) {
            Log.error("Request Job Schedule failed to start", ex)
        }
    }

    private fun scheduleAlarm(context: Context, periodInMillis: Long?) {
        val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Wakes the device, first firing one hour after now on the elapsed-time clock, then
        // repeating every period, or hourly when the period is null.
        alarmMgr.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR,
            periodInMillis ?: AlarmManager.INTERVAL_HOUR,
            getPendingIntent(context)
        )
    }

    /**
     * Built the same way on every call, so the cancel in unscheduleAlarm matches the intent used
     * when the alarm was set.
     */
    private fun getPendingIntent(context: Context): PendingIntent {
        // Work with the Alarm Manager
        val intent = Intent(context, RequestAlarmReceiver::class.java)
        return PendingIntent.getBroadcast(context, 133, intent, 0)
    }

    /**
     * Cancels only the alarm; a job registered with JobScheduler is not touched.
     */
    fun unscheduleAlarm(context: Context) {
        val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmMgr.cancel(getPendingIntent(context))
    }
}
