package com.drabeza.faster.sdk.analytics.worker

/**
 * Faster analytics worker
 */
interface Worker {

  /**
   * Trigger an event to start a worker
   */
  fun start()

  /**
   * Stops the worker eventually
   */
  fun stop()
}
