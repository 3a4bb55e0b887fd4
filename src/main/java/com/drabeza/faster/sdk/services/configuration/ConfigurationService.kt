/*
 * Wraps one FasterConfiguration and exposes its session and feature parts. getInstance builds a
 * new service on each call, using the preset when it is not null.
 */
package com.drabeza.faster.sdk.services.configuration

import android.content.Context
import com.drabeza.faster.sdk.configuration.FasterConfiguration
import com.drabeza.faster.sdk.configuration.FeatureConfiguration
import com.drabeza.faster.sdk.configuration.SessionConfiguration

/**
 * The configuration in force: the preset given to Faster.configure, else the defaults.
 */
internal class ConfigurationService private constructor(private val configuration: FasterConfiguration) {

    fun session(): SessionConfiguration = configuration.session

    fun feature(): FeatureConfiguration = configuration.feature

    companion object {
        /**
         * With a null preset, FasterConfiguration's own defaults apply.
         */
        fun getInstance(context: Context, preset: FasterConfiguration?) =
                ConfigurationService(preset ?: FasterConfiguration())
    }
}
