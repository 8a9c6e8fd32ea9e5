/*
 * Stand-in for the Play in-app billing helper's Purchase (an owned item and its type, "inapp" or "subs").
 */
package com.allatra.payments.googleplay;

public class Purchase {
	private final String mItemType;

	public Purchase(String itemType) {
		mItemType = itemType;
	}

	public String getItemType() {
		return mItemType;
	}
}
