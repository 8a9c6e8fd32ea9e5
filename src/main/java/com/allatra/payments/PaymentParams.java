/*
 * Holds one purchase's details, filled field by field or from a Bundle whose keys match the
 * PURCHASE_PARAM_ constants.
 */
package com.allatra.payments;

import android.os.Bundle;

import java.util.List;

public class PaymentParams {
	public static final String PURCHASE_PARAM_NAME = "Name";
	public static final String PURCHASE_PARAM_DESCRIPTION = "Description";
	public static final String PURCHASE_PARAM_PRICE = "Price";
	public static final String PURCHASE_PARAM_CURRENCY = "Currency";
	public static final String PURCHASE_PARAM_DURATION = "Duration";
	public static final String PURCHASE_PARAM_ID = "Id";
	public static final String PURCHASE_PARAM_PARENT_ID = "ParentId";
	public static final String PURCHASE_PARAM_ITEM_TYPE = "ItemType";
	public static final String PURCHASE_PARAM_IMAGE_URL = "ItemImageUrl";
	public static final String PURCHASE_PARAM_INFO_ITEMS = "InfoItems";

	public String mItemName;
	public String mItemDescription;
	public String mItemImageUrl;
	public String mPrice;
	public String mCurrency;
	public String mTotal;
	public String mDuration;
	public String mItemId;
	public String mParentId;
	public int mItemType;
	/**
	 * Not filled by the Bundle constructor, so it stays null unless it is set directly.
	 */
	public List<String> mInfoItems;
	
	public PaymentParams() {
		
	}
	
	public PaymentParams(Bundle bundle) {
		// Absent keys give 0 for ItemType and null for each string field.
		mItemType = bundle.getInt("ItemType");
		mItemName = bundle.getString("Name");
		mItemDescription = bundle.getString("Description");
		mPrice = bundle.getString("Price");
		mDuration = bundle.getString("Duration");
		mItemId = bundle.getString("Id");
		mParentId = bundle.getString("ParentId");
		// mTotal starts as a copy of the price string.
		mTotal = mPrice;
		mCurrency = bundle.getString("Currency");
		mItemImageUrl = bundle.getString("ItemImageUrl");
	}
}
