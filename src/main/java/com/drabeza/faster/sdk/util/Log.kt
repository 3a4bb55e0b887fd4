/*
 * Sends SDK log messages to Android logcat under one tag, and drops any message whose level is
 * below the level in a shared configuration. Each Log method fixes a level and passes the message
 * to the top-level log function, which does the filtering and picks the logcat priority.
 */
package com.drabeza.faster.sdk.util

import com.drabeza.faster.sdk.configuration.FasterConfiguration
import com.drabeza.faster.sdk.configuration.LogConfiguration
import java.util.logging.Level

internal object Log {

    /**
     * Its level is read on every call, so it acts as the single threshold for all the methods
     * below.
     */
    val configuration = LogConfiguration()

    /**
     * Log error
     */
    fun error(message: String, throwable: Throwable? = null) {
        log(Level.SEVERE, message, throwable)
    }

    /**
     * Log warning
     */
    fun warn(message: String, throwable: Throwable? = null) {
        log(Level.WARNING, message, throwable)
    }


    /**
     * Log config
     */
    fun config(message: String, throwable: Throwable? = null) {
        log(Level.CONFIG, message, throwable)
    }

    /**
     * Log info.
     */
    fun info(message: String, throwable: Throwable? = null) {
        log(Level.INFO, message, throwable)
    }

    /**
     * Log trace.
     */
    fun trace(message: String, throwable: Throwable? = null) {
        log(Level.FINER, message, throwable)
    }

    /**
     * Log debug.
     */
    fun debug(message: String, throwable: Throwable? = null) {
        // FINEST has value 300, so a threshold of INFO (800) drops debug messages.
        log(Level.FINEST, message, throwable)
    }
}

internal fun log(level: Level, message: String, throwable: Throwable? = null) {
    // Levels are compared by their numbers, so a level passes when its value is at least the
    // configured one.
    if (level.intValue() >= Log.configuration.level.intValue()) {
        when (level) {
            Level.SEVERE -> android.util.Log.e(FasterConfiguration.LOGTAG, message, throwable)
            Level.WARNING -> android.util.Log.w(FasterConfiguration.LOGTAG, message, throwable)
            else -> when (level) {
                Level.CONFIG -> android.util.Log.i(FasterConfiguration.LOGTAG, message, throwable)
                Level.INFO -> android.util.Log.i(FasterConfiguration.LOGTAG, message, throwable)
                else -> {
                    when (level) {
                        Level.FINE -> android.util.Log.d(FasterConfiguration.LOGTAG, message, throwable)
                        Level.FINER -> android.util.Log.d(FasterConfiguration.LOGTAG, message, throwable)
                        Level.FINEST -> android.util.Log.d(FasterConfiguration.LOGTAG, message, throwable)
                        else -> {
                            when (level) {
                                // Any level not matched by these branches, such as OFF, passes the
                                // filter but is not written anywhere.
                                Level.ALL -> android.util.Log.v(FasterConfiguration.LOGTAG, message, throwable)
                            }
                        }
                    }
                }
            }
        }
    }
}
