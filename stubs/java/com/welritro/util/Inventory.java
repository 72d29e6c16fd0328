/*
 * Stand-in: the billing inventory com.welritro.util.Inventory, part of the billing stand-in
 * (see IabHelper). Only the members SubscriptionActivity and IabHelper use.
 */
package com.welritro.util;

/**
 * What a billing query found. With no store to ask, it knows no SKU details and owns nothing.
 */
public class Inventory {

	Inventory() {
	}

	/**
	 * No details: SubscriptionActivity keeps its layout's plan texts.
	 */
	public SkuDetails getSkuDetails(String sku) {
		return null;
	}

	/**
	 * The stand-in's inventory owns nothing, so there is never a purchase.
	 */
	public Purchase getPurchase(String sku) {
		return null;
	}
}
