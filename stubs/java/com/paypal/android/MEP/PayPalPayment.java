/*
 * Stand-in for PayPal MEP's PayPalPayment: the details of one payment to check out. The checkout here
 * fails at once (PayPal.checkout), so the details are not kept.
 */
package com.paypal.android.MEP;

import java.math.BigDecimal;

public class PayPalPayment {
	public void setSubtotal(BigDecimal subtotal) {
	}

	public void setCurrencyType(String currencyType) {
	}

	public void setRecipient(String recipient) {
	}

	public void setPaymentType(int paymentType) {
	}

	public void setMerchantName(String merchantName) {
	}

	public void setCustomID(String customID) {
	}

	public void setIpnUrl(String ipnUrl) {
	}
}
