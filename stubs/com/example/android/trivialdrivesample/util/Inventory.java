/*
 * Replacement for the billing helper's inventory: outside code that no registry serves, written
 * from MainActivity's calls. The owned purchases by sku.
 */
package com.example.android.trivialdrivesample.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> purchases = new LinkedHashMap<>();

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	public List<String> getAllOwnedSkus(String itemType) {
		List<String> skus = new ArrayList<>();
		for (Purchase purchase : purchases.values()) {
			if (purchase.itemType.equals(itemType))
				skus.add(purchase.getSku());
		}
		return skus;
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
