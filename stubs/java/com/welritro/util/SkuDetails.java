/*
 * Stand-in: the billing product details com.welritro.util.SkuDetails, part of the billing
 * stand-in (see IabHelper). Only the members SubscriptionActivity uses; the stand-in's
 * Inventory knows none.
 */
package com.welritro.util;

/**
 * Details of one SKU, as a store describes it.
 */
public class SkuDetails {

	private final String title;
	private final String description;
	private final String price;

	SkuDetails(String title, String description, String price) {
		this.title = title;
		this.description = description;
		this.price = price;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getPrice() {
		return price;
	}
}
