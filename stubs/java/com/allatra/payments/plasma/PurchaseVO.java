/*
 * Stand-in for Samsung IAP's PurchaseVO (a purchase result as the IAP service returns it, in JSON).
 */
package com.allatra.payments.plasma;

public class PurchaseVO {
	private final String mJsonString;

	public PurchaseVO(String jsonString) {
		mJsonString = jsonString;
	}
}
