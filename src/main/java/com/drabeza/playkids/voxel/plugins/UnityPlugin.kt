/*
 * Gives plug-ins the activity that UnityPlayer currently reports, read again on each access, so it
 * is null whenever UnityPlayer.currentActivity is null.
 */
package com.drabeza.playkids.voxel.plugins

import android.app.Activity
import com.unity3d.player.UnityPlayer

/**
 * Base of the plug-ins that Unity calls: they work on the Unity player's current activity.
 */
open class UnityPlugin {
    val activity: Activity?
        get() = UnityPlayer.currentActivity
}
