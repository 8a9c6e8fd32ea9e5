/*
 * A payment vendor that overrides nothing of BasePayment, so doPayment and getProductInfo both
 * answer NOT_SUPPORTED through the handler.
 */
package com.allatra.payments;

import android.content.Context;
import android.os.Handler;

import org.json.JSONObject;

// The vendor's SDK is not part of the app: payment and product info answer the base error.
public class AliPayPayment extends BasePayment {
	public AliPayPayment(Context context, Handler handler, JSONObject obj) {
		super(context, handler, obj);
	}
}
