/*
 * Stand-in for Unity's player. Unity is the host engine and is not rebuilt here: a message sent
 * to the game's scripts is handed on to Android's log under the tag "Unity", as
 * "<gameObject>.<methodName>: <message>", so that a run and the tests read what reached the game.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static final String LOG_TAG = "Unity";

	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		// Only logs, whereas Unity's call invokes the named method on the named GameObject.
		Log.i(LOG_TAG, gameObject + "." + methodName + ": " + message);
	}
}
