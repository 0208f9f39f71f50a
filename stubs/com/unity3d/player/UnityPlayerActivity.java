/*
 * Stand-in for Unity's player activity. Unity is the host engine and is not rebuilt here:
 * this is only the Activity that MainActivity extends, and it makes itself
 * UnityPlayer.currentActivity when it is created, as the engine's activity does.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No UnityPlayer view is created or shown, unlike Unity's activity.
		UnityPlayer.currentActivity = this;
	}
}
