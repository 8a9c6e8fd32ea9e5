/*
 * Stand-in for PayPal MEP's PayPal library object. There is no PayPal service here: a checkout fails at once
 * through its delegate, and the screen it returns (PayPalActivity) closes as cancelled.
 */
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

public class PayPal {
	private static PayPal sInstance;

	public static PayPal getInstance() {
		return sInstance;
	}

	public static PayPal initWithAppID(Context context, String appID, int server) {
		sInstance = new PayPal();
		return sInstance;
	}

	public void setLanguage(String language) {
	}

	public Intent checkout(PayPalPayment payment, Context context, PayPalResultDelegate delegate) {
		delegate.onPaymentFailed("FAILURE", null, null, null, "PayPal checkout is not available");
		return new Intent(context, PayPalActivity.class);
	}
}
