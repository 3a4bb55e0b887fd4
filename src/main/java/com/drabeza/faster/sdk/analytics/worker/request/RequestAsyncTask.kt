package com.drabeza.faster.sdk.analytics.worker.request

import android.content.Context
import android.os.AsyncTask
import com.drabeza.faster.sdk.Faster
import com.drabeza.faster.sdk.analytics.service.AnalyticsService
import com.drabeza.faster.sdk.util.Log
import java.lang.ref.WeakReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * This class is used to start the [RequestWorker],
 * once it does its work it will trigger it's declared [onFinish]
 *
 * This works as a job triggerer, not allowing it to run in parallel
 *
 * @param context Context required to work
 */
class RequestAsyncTask(context: Context) : AsyncTask<Unit, Unit, Boolean>() {

  /**
   * Held weakly so a pending task does not keep the context alive; if it has been collected, the
   * job logs and finishes as a failure without sending.
   */
  private val applicationContext = WeakReference(context)
  private var postExecute: (ExecutionState) -> Unit = {}
  private var job: Job? = null

  override fun doInBackground(vararg params: Unit): Boolean {
    job = Faster.fasterScope.launch(AnalyticsService.fasterCoroutineContext) {

      val context = applicationContext.get()

      if (context == null) {
        Log.error("Request worker is not available to perform the task")
        postExecute(ExecutionState.FAILURE)

        return@launch
      }

      val worker = RequestWorker.getInstance(context)

      Log.info("Request Async Task: started")

      if (worker != null) {
        if (worker.job != null) {
          // A worker job that is still running, or whose state is unknown, means the send loop is
          // active, so this run is skipped.
          if (worker.job?.isActive != false) {
            Log.info("Request Async Task: skipping execution")
            postExecute(ExecutionState.SUCCESS)
          } else {
            postExecute(worker.execute())
          }
        } else {
          postExecute(worker.execute())
        }

        Log.info("Request Async Task: finished")
      } else {
        Log.error("Request worker is not available to perform the task")
        postExecute(ExecutionState.FAILURE)
      }
    }

    // Job.start() returns false when launch has already started the job, and a null job also gives
    // false.
    return job?.start() ?: false
  }

  /**
   * Called always once this task is done
   *
   * @see ExecutionState
   *
   * @param block Function to be executed once this task is done
   */
  fun onFinish(block: (ExecutionState) -> Unit) {
    // Only the last block passed here is kept.
    postExecute = block
  }

  fun stop() {
    // Has no effect before doInBackground has launched the job.
    job?.cancel()
  }

}
