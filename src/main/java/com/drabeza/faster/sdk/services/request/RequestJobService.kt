/*
 * Connects the job scheduler to the request worker. onStartJob starts a RequestAsyncTask and keeps
 * it in task, the task's finish callback ends the job, and onStopJob stops that same task.
 */
package com.drabeza.faster.sdk.services.request

import android.app.job.JobParameters
import android.app.job.JobService
import com.drabeza.faster.sdk.analytics.worker.request.ExecutionState
import com.drabeza.faster.sdk.analytics.worker.request.RequestAsyncTask

/**
 * The job that RequestJobScheduler schedules: one run of the request worker; a failed run is
 * rescheduled.
 */
class RequestJobService : JobService() {

    private var task: RequestAsyncTask? = null

    override fun onStartJob(params: JobParameters?): Boolean {
        task = RequestAsyncTask(applicationContext).apply {
            // A FAILURE result asks the system for a reschedule; any other result just ends the
            // job.
            onFinish { state -> jobFinished(params, state == ExecutionState.FAILURE) }
            execute()
        }
        // True tells the system the work goes on after this returns, and the job stays open until
        // jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        task?.stop()
        // True asks the system to reschedule the interrupted job.
        return true
    }
}
