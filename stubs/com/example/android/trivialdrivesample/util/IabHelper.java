/*
 * Replacement for the billing helper that MainActivity imports: outside code that no registry
 * serves, written from MainActivity's calls. It talks to Google Play's billing stand-in,
 * PlayStore, checks each purchase's signature against the app's public key, and hands every
 * answer to its listener later on the main thread.
 */
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.PlayStore;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;

public class IabHelper {
	public static final String ITEM_TYPE_INAPP = "inapp";

	// The helper's own codes for its local errors.
	public static final int IABHELPER_BAD_KEY = -1;
	public static final int IABHELPER_NO_DATA = -2;
	public static final int IABHELPER_BAD_RESPONSE = -3;
	public static final int IABHELPER_VERIFICATION_FAILED = -4;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context context;
	private final String base64PublicKey;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private PublicKey publicKey;
	private int requestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
		this.base64PublicKey = base64PublicKey;
	}

	/** Reads the public key; setup fails when it is not an X.509 RSA key in base64. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		IabResult result;
		try {
			// Setup here only parses the key and never binds to Play's billing service, unlike the
			// TrivialDrive sample's IabHelper, which connects to the service and reports setup
			// once it is bound.
			publicKey = KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			result = new IabResult(PlayStore.RESULT_OK, "Setup successful.");
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			result = new IabResult(IABHELPER_BAD_KEY, "Bad public key: " + e);
		}
		final IabResult setupResult = result;
		handler.post(() -> listener.onIabSetupFinished(setupResult));
	}

	/** Reads the purchases the store owns; one that does not verify fails the whole query. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		IabResult result = new IabResult(PlayStore.RESULT_OK, "Inventory refreshed.");
		try {
			for (String[] owned : PlayStore.OWNED.values())
				inventory.addPurchase(verifiedPurchase(owned[0], owned[1]));
		} catch (GeneralSecurityException | JSONException | IllegalArgumentException e) {
			result = failure(e);
			inventory = null;
		}
		final IabResult queryResult = result;
		final Inventory queryInventory = inventory;
		handler.post(() -> listener.onQueryInventoryFinished(queryResult, queryInventory));
	}

	/** Starts the store's purchase screen for result from the activity given. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		this.requestCode = requestCode;
		this.purchaseListener = listener;
		// Starts the screen with startActivityForResult on a plain Intent, where the sample's
		// helper gets a buy intent from the service and starts it with startIntentSenderForResult.
		act.startActivityForResult(PlayStore.buyIntent(context, sku, extraData), requestCode);
	}

	/** Takes the purchase screen's answer; false when the request code is another one. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != this.requestCode || purchaseListener == null)
			return false;

		IabResult result;
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(PlayStore.RESULT_USER_CANCELED, "User cancelled.");
		} else if (data == null) {
			result = new IabResult(IABHELPER_NO_DATA, "No data in the purchase's answer.");
		} else {
			int response = data.getIntExtra(PlayStore.RESPONSE_CODE, PlayStore.RESULT_OK);
			String purchaseData = data.getStringExtra(PlayStore.INAPP_PURCHASE_DATA);
			String signature = data.getStringExtra(PlayStore.INAPP_DATA_SIGNATURE);
			if (response != PlayStore.RESULT_OK) {
				result = new IabResult(response, "Purchase failed.");
			} else if (purchaseData == null || signature == null) {
				result = new IabResult(IABHELPER_NO_DATA, "No purchase data in the purchase's answer.");
			} else {
				try {
					purchase = verifiedPurchase(purchaseData, signature);
					result = new IabResult(PlayStore.RESULT_OK, "Purchase successful.");
				} catch (GeneralSecurityException | JSONException | IllegalArgumentException e) {
					result = failure(e);
				}
			}
		}
		final IabResult purchaseResult = result;
		final Purchase purchased = purchase;
		final OnIabPurchaseFinishedListener listener = purchaseListener;
		// The listener is posted to the main looper, whereas the sample's helper calls it before
		// handleActivityResult returns; a cancel here also gives response 1 rather than the
		// sample's user-cancelled code.
		handler.post(() -> listener.onIabPurchaseFinished(purchaseResult, purchased));
		return true;
	}

	/** Asks the store to consume the purchase by its token; the answer comes later. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		int response = PlayStore.consume(purchase.getToken());
		final IabResult result = new IabResult(response,
			response == PlayStore.RESULT_OK ? "Consumed." : "Consume failed.");
		handler.post(() -> listener.onConsumeFinished(purchase, result));
	}

	/** A purchase from the store, once its signature matches its data under the public key. */
	private Purchase verifiedPurchase(String purchaseData, String signature)
			throws GeneralSecurityException, JSONException {
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(publicKey);
		verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
		if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT)))
			throw new SignatureException("the signature does not match the purchase data");
		return new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
	}

	private static IabResult failure(Exception e) {
		if (e instanceof JSONException)
			return new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data: " + e);
		return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed: " + e);
	}
}
