/*
 * Stand-in for the Play in-app billing helper's SkuDetails (a product id and its formatted price).
 */
package com.allatra.payments.googleplay;

public class SkuDetails {
	private final String mSku;
	private final String mPrice;

	public SkuDetails(String sku, String price) {
		mSku = sku;
		mPrice = price;
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}
