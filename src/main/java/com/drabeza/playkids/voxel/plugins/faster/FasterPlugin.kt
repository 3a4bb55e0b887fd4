/*
 * Starts the analytics SDK and passes user ids and events from Unity on to it. Call start first:
 * the SDK instance is stored only when onStart fires, and until then setUserId and logEvent do
 * nothing because every call goes through a null-safe chain.
 */
package com.drabeza.playkids.voxel.plugins.faster

import android.content.Context
import com.drabeza.faster.sdk.Faster
import com.drabeza.faster.sdk.FasterListener
import com.drabeza.faster.sdk.configuration.FeatureConfiguration
import com.drabeza.playkids.voxel.plugins.UnityPlugin
import java.util.logging.Level

object FasterPlugin: UnityPlugin() {

    var faster: Faster? = null

    fun start(context: Context) {
        Faster.configure(feature = FeatureConfiguration(false))
                .start(context, true, Level.OFF, object : FasterListener {
                    override fun onStart(faster: Faster) {
                        this@FasterPlugin.faster = faster
                    }

                    // If start fails, faster stays null, so later calls are skipped without an
                    // error.
                    override fun onFailure(throwable: Throwable) {}
                })
    }

    fun setUserId(accountId: String) {
        faster?.analytics?.session?.updateUserId(accountId)
    }

    fun logEvent(eventName: String, parameters: HashMap<String, String>, eventRevision: Int) {
        // Each parameter value is a JSON string that the builder decodes into a typed dimension.
        val event = UnityGenericEventBuilder(eventName, parameters, eventRevision).build()
        faster?.analytics?.event?.register(event)
    }
}
