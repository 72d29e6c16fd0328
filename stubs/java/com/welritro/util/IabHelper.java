/*
 * Stand-in: the billing helper com.welritro.util.IabHelper, in place of a store's in-app billing
 * service, which this build does not have. It answers unpaid: setup succeeds, the inventory owns
 * nothing, and every purchase ends not completed. Only the members SubscriptionActivity (and
 * IabResult) use.
 */
package com.welritro.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

/**
 * Runs the billing steps against no store. Every listener is called later on the main thread, as
 * a store's answers would arrive.
 */
public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	private static final String TAG = "IabHelper";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean debugLog = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * The key would check a store's signatures; with no store nothing is signed, so it is unused.
	 */
	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Setup");
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public boolean subscriptionsSupported() {
		return true;
	}

	/**
	 * Answers with an inventory that owns nothing and knows no details.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		logDebug("Query inventory");
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
			}
		});
	}

	/**
	 * There is no store to pay, so the purchase ends not completed, with no Purchase.
	 */
	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener) {
		logDebug("Purchase " + sku);
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not completed."), null);
			}
		});
	}

	/**
	 * No purchase screen is ever started, so no activity result is this helper's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		logDebug("Disposing.");
	}

	/**
	 * Words for a response code.
	 */
	public static String getResponseDesc(int code) {
		switch (code) {
		case BILLING_RESPONSE_RESULT_OK:
			return "OK";
		case BILLING_RESPONSE_RESULT_USER_CANCELED:
			return "User Canceled";
		default:
			return "Unknown response code " + code;
		}
	}

	private void logDebug(String msg) {
		if (debugLog) {
			Log.d(TAG, msg);
		}
	}
}
