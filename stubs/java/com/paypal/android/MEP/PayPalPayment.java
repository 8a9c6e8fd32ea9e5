/*
 * Stand-in for PayPal MEP's PayPalPayment: the details of one payment to check out.
 */
package com.paypal.android.MEP;

import java.math.BigDecimal;

public class PayPalPayment {
	private BigDecimal mSubtotal;
	private String mCurrencyType;
	private String mRecipient;
	private int mPaymentType;
	private String mMerchantName;
	private String mCustomID;
	private String mIpnUrl;

	public void setSubtotal(BigDecimal subtotal) {
		mSubtotal = subtotal;
	}

	public void setCurrencyType(String currencyType) {
		mCurrencyType = currencyType;
	}

	public void setRecipient(String recipient) {
		mRecipient = recipient;
	}

	public void setPaymentType(int paymentType) {
		mPaymentType = paymentType;
	}

	public void setMerchantName(String merchantName) {
		mMerchantName = merchantName;
	}

	public void setCustomID(String customID) {
		mCustomID = customID;
	}

	public void setIpnUrl(String ipnUrl) {
		mIpnUrl = ipnUrl;
	}
}
