// Stand-in for the in-app billing helper (Google Play billing can't be had here). It answers
// unpaid: setup succeeds, but no purchase completes (the flow reports a cancel) unless a test has
// called markBoughtForTest for that product, after which the flow completes with a purchase.
package com.dalviza.avalable.billing.util;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	private static final Set<String> bought = new HashSet<String>();

	private final Context context;
	private boolean setupDone;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context context) {
		this.context = context.getApplicationContext();
	}

	/** Test hook: from now on the purchase flow for this product completes with a purchase. */
	public static void markBoughtForTest(String sku) {
		synchronized (bought) {
			bought.add(sku);
		}
	}

	/** Test hook: forgets every product marked bought. */
	public static void clearBoughtForTest() {
		synchronized (bought) {
			bought.clear();
		}
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		setupDone = true;
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void launchPurchaseFlow(Activity activity, String sku, OnIabPurchaseFinishedListener listener) {
		boolean isBought;
		synchronized (bought) {
			isBought = bought.contains(sku);
		}
		if (!setupDone || !isBought) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED,
					"Purchase canceled."), null);
			return;
		}
		try {
			JSONObject data = new JSONObject();
			data.put("packageName", context.getPackageName());
			data.put("productId", sku);
			data.put("purchaseTime", System.currentTimeMillis());
			data.put("purchaseState", 0);
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
					new Purchase(data.toString(), ""));
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED,
					e.getMessage()), null);
		}
	}

	public void dispose() {
		setupDone = false;
	}
}
