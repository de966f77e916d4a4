// Stand-in for the Unity engine's player class (the engine is the host, not rebuilt here): it holds the
// current activity and, in place of Unity's scripts, prints and records each message sent to them.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;
	/** Each message as "object.method(argument)", in the order sent. */
	public static final List<String> sent = new ArrayList<>();

	public static void UnitySendMessage(String gameObject, String method, String argument) {
		String message = gameObject + "." + method + "(" + argument + ")";
		sent.add(message);
		System.out.println("Unity received: " + message);
	}
}
