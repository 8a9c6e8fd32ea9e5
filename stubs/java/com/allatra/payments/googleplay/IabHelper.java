/*
 * Stand-in for the Play in-app billing helper (IabHelper). There is no billing service here: setup and
 * every request answer that billing is unavailable, so nothing is ever bought.
 */
package com.allatra.payments.googleplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class IabHelper {
	static final int BILLING_UNAVAILABLE = 3;
	private static final String TAG = "IabHelper";

	private boolean mDebugLog;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public static class IabAsyncInProgressException extends Exception {
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private IabResult unavailable() {
		if (mDebugLog) Log.d(TAG, "billing service unavailable");
		return new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable");
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		// Unlike the public helper, which binds to the billing service and answers later, this
		// stub calls the listener at once, and no later call checks that setup succeeded.
		listener.onIabSetupFinished(unavailable());
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
			QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		listener.onQueryInventoryFinished(unavailable(), null);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) throws IabAsyncInProgressException {
		listener.onIabPurchaseFinished(unavailable(), null);
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
		listener.onConsumeFinished(purchase, unavailable());
	}

	// No purchase flow is ever started, so no activity result belongs to this helper.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void disposeWhenFinished() {
	}
}
