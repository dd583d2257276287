// Stand-in for the Unity engine's UnityPlayer: holds the game's running activity, as Unity does.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
