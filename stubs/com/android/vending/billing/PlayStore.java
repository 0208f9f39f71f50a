/*
 * Stand-in for Google Play's billing service. The store is a host and is not rebuilt here: it
 * holds the purchases it owns (purchase data JSON and its signature, by purchase token) and
 * shows a purchase screen. It answers unpaid: it owns nothing, and its purchase screen answers
 * that the buyer did not pay. Only test code adds an owned purchase or hands back a paid answer.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PlayStore {
	// Play billing's response codes.
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	// Extras of the purchase screen's request and of its answer.
	public static final String ITEM_ID = "ITEM_ID";
	public static final String DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

	/** Owned purchases by purchase token: { purchase data JSON, signature }. */
	public static final Map<String, String[]> OWNED = new LinkedHashMap<>();

	private PlayStore() {
	}

	/** Consumes the owned purchase with this token, answering a response code. */
	public static int consume(String token) {
		return OWNED.remove(token) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}

	/** The request that starts the purchase screen for an item. */
	public static Intent buyIntent(Context context, String sku, String developerPayload) {
		return new Intent(context, PurchaseScreen.class)
			.putExtra(ITEM_ID, sku)
			.putExtra(DEVELOPER_PAYLOAD, developerPayload);
	}

	/** The purchase screen: the buyer leaves it without paying. */
	public static class PurchaseScreen extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Always answers as a cancel without showing anything, unlike Google Play's purchase
			// flow, where the buyer can pay and a paid answer carries the purchase data and its
			// signature.
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
