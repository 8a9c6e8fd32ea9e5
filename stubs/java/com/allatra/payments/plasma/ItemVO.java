/*
 * Stand-in for Samsung IAP's ItemVO (an item of the vendor's catalogue: id and formatted price).
 */
package com.allatra.payments.plasma;

public class ItemVO {
	private final String mItemId;
	private final String mItemPriceString;

	public ItemVO(String itemId, String itemPriceString) {
		mItemId = itemId;
		mItemPriceString = itemPriceString;
	}

	public String getItemId() {
		return mItemId;
	}

	public String getItemPriceString() {
		return mItemPriceString;
	}
}
