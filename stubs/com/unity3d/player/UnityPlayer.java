/*
 * Stand-in for the Unity player (the engine is not rebuilt here): only what the project calls.
 * It keeps the current activity, and records each message sent to Unity so a run can show it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {

    public static Activity currentActivity;

    /** Each message as {gameObject, method, message}, in the order sent. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<>());

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    /**
     * Unlike Unity, which delivers the message to the named GameObject's method, this stub only
     * records it.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[] {gameObject, method, message});
    }
}
