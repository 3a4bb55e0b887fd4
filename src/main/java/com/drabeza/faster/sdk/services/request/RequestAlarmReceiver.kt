/*
 * Runs one pass of the request worker when the broadcast arrives. It uses the application context,
 * so the task does not hold the receiver's short-lived context.
 */
package com.drabeza.faster.sdk.services.request

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.drabeza.faster.sdk.analytics.worker.request.RequestAsyncTask

/**
 * The alarm that RequestJobScheduler sets below API 21: one run of the request worker.
 */
class RequestAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        RequestAsyncTask(context.applicationContext).execute()
    }
}
