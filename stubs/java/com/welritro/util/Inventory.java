/*
 * Stand-in: the billing inventory com.welritro.util.Inventory, part of the billing stand-in
 * (see IabHelper). Only the members SubscriptionActivity and IabHelper use.
 */
package com.welritro.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What a billing query found: the details of the asked SKUs and the owned purchases.
 */
public class Inventory {

	private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();

	Inventory() {
	}

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	/**
	 * The stand-in's inventory owns nothing, so there is never a purchase.
	 */
	public Purchase getPurchase(String sku) {
		return null;
	}

	void addSkuDetails(SkuDetails d) {
		skuMap.put(d.getSku(), d);
	}
}
