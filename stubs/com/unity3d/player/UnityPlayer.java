// Stand-in for Unity's player class: not Unity, only the field that the plug-in reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** The game's activity, set by UnityPlayerActivity when it is created. */
    public static Activity currentActivity;
}
