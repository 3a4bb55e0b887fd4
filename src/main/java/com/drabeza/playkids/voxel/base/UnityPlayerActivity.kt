/*
 * Creates a UnityPlayer in onCreate and makes it the whole content view. The static helper
 * forwards a string message to a named method of a scene object.
 */
package com.drabeza.playkids.voxel.base

import android.app.Activity
import android.os.Bundle
import com.unity3d.player.UnityPlayer

/**
 * The game's activity: it hosts the Unity player.
 */
open class UnityPlayerActivity : Activity() {

    /**
     * Set only in onCreate; a subclass that reads it earlier gets
     * UninitializedPropertyAccessException.
     */
    protected lateinit var unityPlayer: UnityPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        unityPlayer = UnityPlayer(this)
        setContentView(unityPlayer)
    }

    companion object {
        /**
         * Calls [method] of [gameObject] in the Unity scene with [message].
         */
        @JvmStatic
        fun sendMessageToUnity(gameObject: String, method: String, message: String) {
            UnityPlayer.UnitySendMessage(gameObject, method, message)
        }
    }
}
