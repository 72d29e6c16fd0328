/*
 * Stand-in: the billing purchase com.welritro.util.Purchase, part of the billing stand-in (see
 * IabHelper), which never makes one. Only the member SubscriptionActivity uses.
 */
package com.welritro.util;

/**
 * An owned purchase, carrying the store's receipt as JSON.
 */
public class Purchase {

	private final String originalJson;

	public Purchase(String originalJson) {
		this.originalJson = originalJson;
	}

	public String getOriginalJson() {
		return originalJson;
	}
}
