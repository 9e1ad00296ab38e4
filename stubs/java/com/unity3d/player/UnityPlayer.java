// Stand-in for Unity's UnityPlayer (the game engine that hosts this library): only the members
// the library calls. It records each message instead of delivering it to a game object.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent, oldest first, each as {gameObject, method, message}. */
    public static final List<String[]> MESSAGES = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // This also prints to standard output, which Unity's UnitySendMessage does not.
        System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
        MESSAGES.add(new String[] { gameObject, method, message });
    }
}
