// Stand-in for Unity's own com.unity3d.player.UnityPlayer, which the game brings at run time; it
// holds only the member the plugin reads. It is kept out of the plugin's jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /**
     * Stays null until the host assigns it, unlike Unity, where the player sets it to the game's
     * activity.
     */
    public static Activity currentActivity;
}
