/*
 * Runs one init and buy through MainActivity and prints what happened; it also lends
 * MainActivityTest its launch and answer helpers. launch resolves the manifest's launcher intent
 * to a class and builds it fully. answerFromPurchaseScreen runs the store's purchase screen on the
 * activity's pending request and feeds the screen's result back. answer pops the oldest started
 * request before delivering, so each answer pairs with one request in the order they were started.
 */
package com.fenlavo.soulrage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.PlayStore;
import com.unity3d.player.UnityPlayer;

import java.security.KeyPairGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the hosts' part around MainActivity. Android (Robolectric) launches it from
 * the manifest, the game's scripts call InAppInit_U and InAppBuyItem_U, the store's purchase
 * screen answers, and every message that reached Unity and the activity's log is printed.
 * Inputs: -Dkey (base64 X.509 public key; default: a new key pair's), -Ditem, -Dpayload.
 * Not a test: run it by name, mvn -q test -Dtest=StartExample.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void run() throws Exception {
		String key = System.getProperty("key");
		// With no -Dkey, a new pair's public key is used; OWNED is empty here, so no signature
		// needs to match it.
		if (key == null)
			key = Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair()
				.getPublic().getEncoded(), Base64.NO_WRAP);
		MainActivity activity = launch();
		System.out.println("Started " + activity.getClass().getName() + " as " + activity.getPackageName());

		activity.InAppInit_U(key, true);
		// Lets setup and the inventory callbacks run before the buy is made.
		shadowOf(Looper.getMainLooper()).idle();
		activity.InAppBuyItem_U(System.getProperty("item", "item_01"), System.getProperty("payload", "payload_01"));
		shadowOf(Looper.getMainLooper()).idle();
		// Peek, not get: the request must stay queued for answerFromPurchaseScreen, which pops it
		// through answer.
		ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
		System.out.println("Purchase screen started for " + started.intent.getStringExtra(PlayStore.ITEM_ID)
			+ ", payload " + started.intent.getStringExtra(PlayStore.DEVELOPER_PAYLOAD)
			+ ", request code " + started.requestCode);
		answerFromPurchaseScreen(activity);

		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Keeps only the messages sent to Unity and the lines the activity logs under "BILLING
			// TEST".
			if (item.tag.equals(UnityPlayer.LOG_TAG) || item.tag.equals("BILLING TEST"))
				System.out.println(item.tag + ": " + item.msg);
		}
	}

	/** Launches the manifest's launcher activity, as Android does. */
	static MainActivity launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class comes from the manifest, not from a name in code; the cast below throws
		// ClassCastException if the launcher is not a MainActivity.
		Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName())
			.asSubclass(Activity.class);
		// setup() carries the activity through create, start and resume, as a real launch would.
		return (MainActivity) Robolectric.buildActivity(type, launcher).setup().get();
	}

	/** Shows the store's purchase screen that the activity started and hands its answer back. */
	static void answerFromPurchaseScreen(Activity activity) {
		Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
		// create() alone is enough, because the screen sets its result and finishes in onCreate;
		// the result is then read from its shadow.
		Activity screen = Robolectric.buildActivity(PlayStore.PurchaseScreen.class, request).create().get();
		answer(activity, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** Hands an answer to the purchase screen that the activity started back to it. */
	static void answer(Activity activity, int resultCode, Intent data) {
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Delivers to the activity's onActivityResult; idling then runs the purchase listener,
		// which the helper posts.
		shadowOf(activity).receiveResult(request, resultCode, data);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
