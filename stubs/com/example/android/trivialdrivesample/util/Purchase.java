/*
 * Replacement for the billing helper's purchase: outside code that no registry serves, written
 * from MainActivity's calls. Parsed from Play's purchase data JSON, with its signature.
 */
package com.example.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	final String itemType;
	private final String orderId;
	private final String sku;
	private final String token;
	private final String developerPayload;
	private final String originalJson;
	private final String signature;

	public Purchase(String itemType, String purchaseData, String signature) throws JSONException {
		JSONObject json = new JSONObject(purchaseData);
		this.itemType = itemType;
		this.orderId = json.optString("orderId");
		// A missing productId or purchaseToken throws here, whereas the sample's Purchase reads
		// both with optString.
		this.sku = json.getString("productId");
		this.token = json.getString("purchaseToken");
		this.developerPayload = json.optString("developerPayload");
		this.originalJson = purchaseData;
		this.signature = signature;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		return "Purchase(" + itemType + "): " + originalJson;
	}
}
