/*
 * Holds a mutable logging level, which defaults to Level.ALL.
 */
package com.drabeza.faster.sdk.configuration

import java.util.logging.Level

data class LogConfiguration(var level: Level = Level.ALL)
