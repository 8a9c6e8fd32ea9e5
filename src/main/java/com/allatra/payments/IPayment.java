/*
 * Common surface of each payment provider: optional UI, product info, payment start.
 */
package com.allatra.payments;

import android.view.ViewGroup;

public interface IPayment {
	public void showUI(ViewGroup uiRoot, IPaymentResult callback);
	public boolean hasUI();
	public void doPayment();
	public void getProductInfo();
}
