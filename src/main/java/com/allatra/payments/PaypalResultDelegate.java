/*
 * Adapts PayPal's result callbacks to IPaymentResult, forwarding success and passing errorMessage1
 * on failure.
 */
package com.allatra.payments;

import com.paypal.android.MEP.PayPalResultDelegate;

import java.io.Serializable;

public class PaypalResultDelegate implements PayPalResultDelegate, Serializable {
	private static final long serialVersionUID = 10001L;
	private IPaymentResult mCallback;
	public PaypalResultDelegate(IPaymentResult callback) {
		mCallback = callback;
	}
	
	@Override 
	public void onPaymentSucceeded(String payKey, String paymentStatus) { 
		mCallback.onPaymentSucceeded();
	}
	
	@Override 
	public void onPaymentFailed(String paymentStatus, String correlationID, String payKey,					                  
			String errorID, String errorMessage1) {
		mCallback.onPaymentError(errorMessage1);
	}
	
	@Override 
	public void onPaymentCanceled(String paymentStatus) {
		// Cancellation is reported through onPaymentError with the status string, not through
		// onPaymentCancelled.
		mCallback.onPaymentError(paymentStatus);
	}
}
