/*
 * Stand-in for the game engine's activity, which the host game supplies at run time. It holds only
 * the one member that the plug-in calls: adjustValue hands its argument back unchanged.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
    public static String adjustValue(String value) {
        return value;
    }
}
