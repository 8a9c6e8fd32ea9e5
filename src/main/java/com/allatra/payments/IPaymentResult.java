/*
 * Receives a payment's outcome: success, error with message, postponed, or cancelled.
 */
package com.allatra.payments;

public interface IPaymentResult {
	public void onPaymentSucceeded();
	public void onPaymentError(String errorMessage);
	public void onPaymentPostponed();
	public void onPaymentCancelled();
}
