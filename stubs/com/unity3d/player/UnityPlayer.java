// Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt): holds the current
// activity, and prints and keeps each message sent to a Unity script.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;
    /** Every message sent, as "object method message", oldest first. */
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String object, String method, String message) {
        String line = object + " " + method + " " + message;
        synchronized (messages) {
            messages.add(line);
        }
        System.out.println("UnitySendMessage: " + line);
    }
}
