/*
 * Stand-in: the billing product details com.welritro.util.SkuDetails, part of the billing
 * stand-in (see IabHelper). Only the members SubscriptionActivity and Inventory use.
 */
package com.welritro.util;

/**
 * Details of one SKU. With no store to ask, the title is the SKU id and there is no description
 * or price.
 */
public class SkuDetails {

	private final String sku;

	SkuDetails(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return sku;
	}

	public String getDescription() {
		return "";
	}

	public String getPrice() {
		return "";
	}
}
