/*
 * Bridges a Unity game to in-app billing through IabHelper. InAppInit_U sets up the helper, then
 * queries the inventory and consumes each owned item; InAppBuyItem_U starts a purchase, whose
 * listener checks the payload and consumes the item. Each consume outcome, and a failed inventory
 * query, goes to Unity's "EclipseLibManager" as JSON via SendConsumeResult. InAppInit_U must run
 * before InAppBuyItem_U, which uses mHelper without a null check.
 */
package com.fenlavo.soulrage;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {
	private final String LOG_TAG = "BILLING TEST";
	private IabHelper mHelper;
	/**
	 * Payload of the latest buy request only, so a second buy started before the first finishes
	 * replaces the value the first purchase is checked against.
	 */
	private String payload = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * bDebug is not read. If setup fails, nothing is reported to Unity.
	 */
	public void InAppInit_U(String strPublicKey, boolean bDebug) {
		mHelper = new IabHelper(this, strPublicKey);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			}
		});
	}

	/**
	 * The payload is stored before posting because the runnable reads the field, and the purchase
	 * flow is launched on the UI thread.
	 */
	public void InAppBuyItem_U(final String strItemId, String recvPayload) {
		payload = recvPayload;
		runOnUiThread(new Runnable() {
			public void run() {
				mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, strItemId, RC_REQUEST, mPurchaseFinishedListener, payload);
			}
		});
	}

	boolean verifyDeveloperPayload(Purchase p) {
		String recvPayload = p.getDeveloperPayload();
		return payload.equals(recvPayload);
	}

	/**
	 * Request code for launchPurchaseFlow, by which handleActivityResult recognises the purchase
	 * result.
	 */
	static final int RC_REQUEST = 10001;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results arriving before InAppInit_U are dropped without reaching super.
		if (mHelper == null)
			return;

		// Results the helper does not claim go on to the Unity activity.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			UnityPlayer.UnitySendMessage("EclipseLibManager","logFromEclipse", "iabutil handle!");
		}
	}

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(
			IabResult result,
			Inventory inventory) {
			// A failed query sends JSON holding only the response code, since purchase is null.
			if (result.isFailure()) {
				Log.d(LOG_TAG, "Failed to query inventory: " + result);
				SendConsumeResult(null, result);
				return;
			}
			else {
				
				List<String> list = inventory.getAllOwnedSkus("inapp");
				
				Iterator<String> it = list.iterator();

				int consumeCount = 0;
				
				while (it.hasNext()) {
					String sku = it.next();
					
					Purchase purchase = inventory.getPurchase(sku);			
					Log.d(LOG_TAG, "Consumeing ... " + sku);	
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);				
					
					++consumeCount;
				}

				Log.d(LOG_TAG, "Query inventory was successful.");
				// Reports how many consumes were started, not finished; with two owned items Unity
				// gets "2" before either consume completes.
				UnityPlayer.UnitySendMessage("EclipseLibManager","queryInventoryFinished", String.valueOf(consumeCount));
			}
		}
	};

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(
			IabResult result,
			Purchase purchase) {
			Log.d(LOG_TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// A payload mismatch returns without notifying Unity. A null purchase sends just the
			// response code.
			if (purchase != null) {
				if (!verifyDeveloperPayload(purchase)) {
					Log.d(LOG_TAG, "Error purchasing. Authenticity verification failed.");
					
					return;
				}
								
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
			else {
				UnityPlayer.UnitySendMessage("EclipseLibManager","InAppBuyItemResult_J", String.valueOf(result.getResponse()));
			}
		}
	};
	
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			UnityPlayer.UnitySendMessage("EclipseLibManager","logFromEclipse", "Consumption finished. Purchase: " + purchase.toString() + ", result: " + result);
			SendConsumeResult(purchase, result);
		}
	};
		
	/**
	 * "Result" is always set; purchase fields are added only when purchase is non-null. On
	 * JSONException the partly filled object is still sent.
	 */
	protected void SendConsumeResult(Purchase purchase, IabResult result) {
		JSONObject jsonObj = new JSONObject();
			
		try {
			jsonObj.put("Result", result.getResponse());
			
			if (purchase != null) {
				jsonObj.put("OrderId", purchase.getOrderId());
				jsonObj.put("Sku", purchase.getSku());
				jsonObj.put("purchaseData", purchase.getOriginalJson());
				jsonObj.put("token", purchase.getToken());
				jsonObj.put("signature", purchase.getSignature());
				jsonObj.put("payload", purchase.getDeveloperPayload());
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		UnityPlayer.UnitySendMessage("EclipseLibManager","InAppConsumeResult_J", jsonObj.toString());
	}

}
