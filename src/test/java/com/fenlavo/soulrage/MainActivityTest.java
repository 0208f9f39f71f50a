/*
 * Tests MainActivity's billing bridge under Robolectric. Each test launches the activity through
 * StartExample and drives it with the game's calls, InAppInit_U and InAppBuyItem_U. It then runs
 * the main looper so that the billing helper's posted callbacks fire, and reads what reached Unity
 * from ShadowLog under UnityPlayer's tag. The store's OWNED map is static state that every test
 * shares; setUp clears it, and own() fills it with purchases signed by the class's RSA pair. init
 * hands the public half of that pair to the activity, so only purchases signed with it verify.
 */
package com.fenlavo.soulrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.PlayStore;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Prefix of every message the tests expect at Unity: the game object part of
	 * "<gameObject>.<methodName>: <message>".
	 */
	private static final String UNITY = "EclipseLibManager.";
	/**
	 * Made on the first setUp and reused by later tests; sign() and init(keys) must use the same
	 * pair, or nothing verifies.
	 */
	private static KeyPair keys;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		if (keys == null)
			keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// OWNED is static, so purchases owned or left unconsumed by one test would otherwise show
		// up in the next test's inventory query.
		PlayStore.OWNED.clear();
		activity = StartExample.launch();
	}

	@Test
	public void startsFromTheManifestAsTheUnityPlayerActivity() {
		// The UnityPlayerActivity stub sets currentActivity in its onCreate, so this holds only if
		// launching ran MainActivity's super.onCreate.
		assertSame(activity, UnityPlayer.currentActivity);
		assertEquals("com.fenlavo.soulrage", activity.getPackageName());
	}

	@Test
	public void initConsumesEveryOwnedItemAfterReportingTheCount() throws Exception {
		init(keys);
		// With nothing owned, the count 0 is the only message expected; no consume result is sent.
		assertEquals(List.of(UNITY + "queryInventoryFinished: 0"), unity());

		// Clearing the log leaves only the second init's messages to read.
		ShadowLog.clear();
		// Purchases 1 and 2 get tokens token1 and token2, both signed with keys.
		String[] owned = { own(purchaseData(1, "a")), own(purchaseData(2, "b")) };
		init(keys);
		List<String> messages = unity();
		// The count comes first and the consumption log second; the results then follow in OWNED's
		// insertion order, which Inventory keeps.
		assertEquals(UNITY + "queryInventoryFinished: 2", messages.get(0));
		assertTrue(messages.get(1).startsWith(UNITY + "logFromEclipse: Consumption finished. Purchase: "));
		List<String> results = messages("InAppConsumeResult_J");
		assertEquals(2, results.size());
		assertConsumed(results.get(0), owned[0]);
		assertConsumed(results.get(1), owned[1]);
		// Each consume removed its token from OWNED.
		assertTrue(PlayStore.OWNED.isEmpty());
	}

	@Test
	public void initWithAnotherKeyOrABadOneConsumesNothing() throws Exception {
		own(purchaseData(1, "a"));
		// A fresh pair cannot verify signatures made with keys. The query is expected to fail with
		// IABHELPER_VERIFICATION_FAILED, so -4 is the only message and no count is sent.
		init(KeyPairGenerator.getInstance("RSA").generateKeyPair());
		assertEquals(List.of(UNITY + "InAppConsumeResult_J: {\"Result\":-4}"), unity());

		ShadowLog.clear();
		// A key that does not parse fails setup, so neither a count nor a result is expected, and
		// the purchase stays owned.
		activity.InAppInit_U("not a key", false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(), unity());
		assertEquals(1, PlayStore.OWNED.size());
	}

	@Test
	public void buyingWithoutPayingReportsTheResponseCode() {
		init(keys);
		activity.InAppBuyItem_U("sku1", "p1");

		ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
		// The activity is expected to use 10001 as its purchase request code.
		assertEquals(10001, started.requestCode);
		assertEquals("sku1", started.intent.getStringExtra(PlayStore.ITEM_ID));
		assertEquals("p1", started.intent.getStringExtra(PlayStore.DEVELOPER_PAYLOAD));
		// The purchase screen answers RESULT_CANCELED, which the helper reports as
		// RESULT_USER_CANCELED, so the game gets 1. The first message is left over from init.
		StartExample.answerFromPurchaseScreen(activity);
		assertEquals(List.of(UNITY + "queryInventoryFinished: 0", UNITY + "logFromEclipse: iabutil handle!",
			UNITY + "InAppBuyItemResult_J: 1"), unity());
	}

	@Test
	public void aPaidPurchaseIsConsumedOnlyWithTheLatestPayload() throws Exception {
		init(keys);
		activity.InAppBuyItem_U("sku7", "p1");
		// The purchase must be owned before the answer, because consuming an unowned token answers
		// RESULT_ITEM_NOT_OWNED.
		String data = own(purchaseData(7, "p1"));
		StartExample.answer(activity, Activity.RESULT_OK, paid(data));
		assertEquals(1, messages("InAppConsumeResult_J").size());
		assertConsumed(messages("InAppConsumeResult_J").get(0), data);
		assertTrue(PlayStore.OWNED.isEmpty());

		ShadowLog.clear();
		activity.InAppBuyItem_U("sku8", "first");
		activity.InAppBuyItem_U("sku8", "second");
		// This pops the first request, so answer pairs the paid result with the second request,
		// made with payload "second".
		shadowOf(activity).getNextStartedActivityForResult();
		// The paid data carries payload "first", not the latest one. Only the handle log is
		// expected, and no consume happens, so the purchase stays owned.
		StartExample.answer(activity, Activity.RESULT_OK, paid(own(purchaseData(8, "first"))));
		assertEquals(List.of(UNITY + "logFromEclipse: iabutil handle!"), unity());
		assertEquals(1, PlayStore.OWNED.size());
	}

	@Test
	public void resultsBeforeInitOrForAnotherRequestDoNotReachTheGame() {
		// Before init, even the purchase request code is expected to send nothing to Unity.
		activity.onActivityResult(10001, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(), unity());

		init(keys);
		activity.InAppBuyItem_U("sku1", "");
		// Request code 42 is not the helper's 10001, so handleActivityResult declines it, and only
		// init's count remains.
		activity.onActivityResult(42, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(UNITY + "queryInventoryFinished: 0"), unity());
	}

	private void init(KeyPair keyPair) {
		// The key is the X.509 encoding that RSA public keys give from getEncoded, in base64
		// without line breaks, which is the form the helper's startSetup parses.
		activity.InAppInit_U(Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP), false);
		// Runs the posted setup callback and whatever the activity queues after it, such as the
		// query and consume answers.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Every message that reached Unity, in order. */
	private static List<String> unity() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG))
			messages.add(item.msg);
		return messages;
	}

	private static List<String> messages(String method) {
		// For example, "EclipseLibManager.InAppConsumeResult_J: {...}" with method
		// InAppConsumeResult_J yields "{...}".
		String prefix = UNITY + method + ": ";
		List<String> messages = new ArrayList<>();
		for (String message : unity()) {
			if (message.startsWith(prefix))
				messages.add(message.substring(prefix.length()));
		}
		return messages;
	}

	private static void assertConsumed(String json, String purchaseData) throws Exception {
		JSONObject result = new JSONObject(json);
		JSONObject purchase = new JSONObject(purchaseData);
		// Exactly seven keys are expected: Result, OrderId, Sku, purchaseData, token, signature
		// and payload.
		assertEquals(7, result.length());
		assertEquals(0, result.getInt("Result"));
		assertEquals(purchase.getString("orderId"), result.getString("OrderId"));
		assertEquals(purchase.getString("productId"), result.getString("Sku"));
		assertEquals(purchaseData, result.getString("purchaseData"));
		assertEquals(purchase.getString("purchaseToken"), result.getString("token"));
		// SHA1withRSA with PKCS#1 v1.5 padding is deterministic, so signing again reproduces the
		// signature that own() stored.
		assertEquals(sign(purchaseData), result.getString("signature"));
		assertEquals(purchase.getString("developerPayload"), result.getString("payload"));
	}

	private static String purchaseData(int n, String payload) throws Exception {
		// For example, n = 7 and "p1" give orderId GPA.7, productId sku7 and purchaseToken token7,
		// which matches buying sku7.
		return new JSONObject().put("orderId", "GPA." + n).put("productId", "sku" + n)
			.put("purchaseToken", "token" + n).put("developerPayload", payload).toString();
	}

	/** Test code alone sets the store to paid: it owns the purchase, signed with the test's key. */
	private static String own(String purchaseData) throws Exception {
		String token = new JSONObject(purchaseData).getString("purchaseToken");
		// The entry is keyed by token, so owning the same purchase data twice replaces the first
		// entry.
		PlayStore.OWNED.put(token, new String[] { purchaseData, sign(purchaseData) });
		return purchaseData;
	}

	/** The purchase screen's paid answer. */
	private static Intent paid(String purchaseData) throws Exception {
		// These are the three extras the helper reads; RESPONSE_CODE 0 sends it on to verify the
		// data against the signature.
		return new Intent().putExtra(PlayStore.RESPONSE_CODE, PlayStore.RESULT_OK)
			.putExtra(PlayStore.INAPP_PURCHASE_DATA, purchaseData)
			.putExtra(PlayStore.INAPP_DATA_SIGNATURE, sign(purchaseData));
	}

	private static String sign(String data) throws Exception {
		// The algorithm and the UTF-8 bytes must match the helper's verifier, or no signature
		// would verify.
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(data.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
	}
}
