/*
 * Pays through the PayPal library. doPayment initializes it with the configured app id, builds a
 * payment from mParams and mOrderId, and starts the checkout Intent for a result. The outcome
 * reaches mPurchaseCallback through a PaypalResultDelegate.
 */
package com.allatra.payments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;

import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalPayment;
import com.allatra.R;

import java.math.BigDecimal;

import org.json.JSONObject;

public class PaypalPayment extends BasePayment {
	public PaypalPayment(Context context, Handler handler, JSONObject obj) {
		super(context, handler, obj);
		// appID is static, so this assignment replaces the value for every instance.
		appID = mContext.getString(R.string.paypal_id);
	}
	
    // The PayPal server environment to connect to
    private static final int server = 1;
    private static final String recipient = "business@merchant.example";

    // Default app id, replaced by the configured one in the constructor
    private static String appID = "YOUR_PAYPAL_APP_ID";
	
	private static final int request = 1;

	
	public void doPayment() {
		Log.i(TAG, "doPayment");
		PayPal pp = PayPal.getInstance();
		pp = PayPal.initWithAppID(mContext, appID, server);
		pp.setLanguage("en_US"); 
		PayPalPayment payment = new PayPalPayment();
		// mPrice must be a plain decimal such as "4.99"; a value like "$4.99" makes BigDecimal
		// throw NumberFormatException. The currency is always USD, whatever mParams.mCurrency
		// holds.
		payment.setSubtotal(new BigDecimal(mParams.mPrice));
		payment.setCurrencyType("USD"); 
		payment.setRecipient(recipient); 
		payment.setPaymentType(1);				
		payment.setMerchantName("Example Merchant"); 
		// mOrderId is set as the custom id and also added to the IPN URL, so the server
		// notification carries the order it belongs to.
		payment.setCustomID(mOrderId);
		payment.setIpnUrl("http://www.merchant.example/alipay/notify_url.jsp?orderId=" + mOrderId);
		
		Intent paypalIntent = pp.checkout(payment, mContext, new PaypalResultDelegate(this.mPurchaseCallback));
		((Activity)mContext).startActivityForResult(paypalIntent, request);
	}


	@Override
	public void showUI(ViewGroup uiRoot, IPaymentResult callback) {
		
	}
	
	@Override
	public boolean hasUI() {
		return false;
	}
	
	

}
