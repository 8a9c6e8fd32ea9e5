/*
 * doPayment and getProductInfo fail at once with fixed messages through the base callbacks, on the
 * caller's thread, with no vendor contacted.
 */
package com.allatra.payments;

import android.content.Context;
import android.os.Handler;

import org.json.JSONObject;

// Test vendor: every payment and product info request fails.
public class FakeAlwaysFailPayment extends BasePayment {
	public FakeAlwaysFailPayment(Context context, Handler handler, JSONObject obj) {
		super(context, handler, obj);
	}

	@Override
	public void doPayment() {
		mPurchaseCallback.onPaymentError("Payment failed");
	}

	@Override
	public void getProductInfo() {
		mInfoCallback.onInfoError("Product info not available");
	}
}
