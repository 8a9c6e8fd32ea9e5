/*
 * Test vendor gated on the PaymentsAPI.DEF_DEVELOPER_MODE flag. With it set, payment succeeds at
 * once and product info succeeds with no items; without it, both answer DEVELOPER_ONLY. No vendor
 * is contacted and nothing is charged.
 */
package com.allatra.payments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.allatra.platformapi.PaymentsAPI;

import java.util.ArrayList;

import org.json.JSONObject;

// Test vendor: succeeds in developer mode only; otherwise it answers an error.
public class FakeAlwaysSuccessPayment extends BasePayment {
	private static final String DEVELOPER_ONLY = "Payment vendor is for developer mode only";

	public FakeAlwaysSuccessPayment(Context context, Handler handler, JSONObject obj) {
		super(context, handler, obj);
	}

	@Override
	public void doPayment() {
		if (PaymentsAPI.DEF_DEVELOPER_MODE) {
			mPurchaseCallback.onPaymentSucceeded();
		} else {
			mPurchaseCallback.onPaymentError(DEVELOPER_ONLY);
		}
	}

	@Override
	public void getProductInfo() {
		if (PaymentsAPI.DEF_DEVELOPER_MODE) {
			// An empty list makes BasePayment answer items as an empty array.
			mInfoCallback.onInfoSucceeded(new ArrayList<Bundle>());
		} else {
			mInfoCallback.onInfoError(DEVELOPER_ONLY);
		}
	}
}
