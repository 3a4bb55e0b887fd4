package com.drabeza.faster.sdk.analytics.worker.request

/**
 * Request execution result
 */
enum class ExecutionState {

  /**
   * Execution was successful
   */
  SUCCESS,

  /**
   * Execution failed
   */
  FAILURE
}
