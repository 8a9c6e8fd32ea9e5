/*
 * Shared base for payment vendors. The constructor copies the request's item fields into a
 * PaymentParams and a few shortcut fields. Subclasses override doPayment or getProductInfo and
 * report through mPurchaseCallback or mInfoCallback. Both callbacks end in send, which wraps a
 * status, an optional message and optional items with the request's callback id. It posts them to
 * the Handler under PAYMENT_PURCHASE_CALLBACK or PAYMENT_INFO_CALLBACK. The base doPayment,
 * getProductInfo and showUI fail at once with NOT_SUPPORTED, and hasUI reports no UI.
 */
package com.allatra.payments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;

import com.allatra.platformapi.JavaBridge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payment plugin base: reads the item from the request JSON and sends the results to JS.
 *
 * input: {"resultCallback": <callback id>, "Id", "ParentId", "OrderId", "Name", "Description", "Price",
 * "Currency", "Duration", "ItemType", "ItemImageUrl", "InfoItems": [<product id>, ...]}
 *
 * 7001 result: {"status": "succeeded" | "error" | "postponed" | "cancelled", "message": <error message>}
 * 7002 result: {"status": "succeeded", "items": [{"productId", "formattedPrice"}, ...]} or {"status": "error", "message"}
 *
 * A vendor without an implementation answers both calls with an error.
 */
public class BasePayment implements IPayment {
	static final String NOT_SUPPORTED = "Payment vendor is not supported";

	protected String TAG = "Payments";
	protected Context mContext;
	protected Handler mHandler;
	protected PaymentParams mParams = new PaymentParams();
	protected String mItemId;
	protected String mGroupId;
	protected String mOrderId;
	protected List<String> mInfoItems;
	private int mCallbackId;

	public BasePayment(Context context, Handler handler, JSONObject obj) {
		mContext = context;
		mHandler = handler;
		// A missing resultCallback becomes 0, and the answer still goes out tagged 0.
		mCallbackId = obj.optInt("resultCallback");
		mParams.mItemType = obj.optInt(PaymentParams.PURCHASE_PARAM_ITEM_TYPE);
		mParams.mItemName = obj.optString(PaymentParams.PURCHASE_PARAM_NAME, null);
		mParams.mItemDescription = obj.optString(PaymentParams.PURCHASE_PARAM_DESCRIPTION, null);
		mParams.mPrice = obj.optString(PaymentParams.PURCHASE_PARAM_PRICE, null);
		// The total starts equal to the price, and nothing here changes it.
		mParams.mTotal = mParams.mPrice;
		mParams.mCurrency = obj.optString(PaymentParams.PURCHASE_PARAM_CURRENCY, null);
		mParams.mDuration = obj.optString(PaymentParams.PURCHASE_PARAM_DURATION, null);
		mParams.mItemId = obj.optString(PaymentParams.PURCHASE_PARAM_ID, null);
		mParams.mParentId = obj.optString(PaymentParams.PURCHASE_PARAM_PARENT_ID, null);
		mParams.mItemImageUrl = obj.optString(PaymentParams.PURCHASE_PARAM_IMAGE_URL, null);
		// mInfoItems stays null when the request has no InfoItems array, so vendors can tell an
		// absent list from an empty one. Each element is read with optString, so a number becomes
		// its text.
		JSONArray items = obj.optJSONArray(PaymentParams.PURCHASE_PARAM_INFO_ITEMS);
		if (items != null) {
			mInfoItems = new ArrayList<String>();
			for (int i = 0; i < items.length(); i++) {
				mInfoItems.add(items.optString(i));
			}
		}
		mParams.mInfoItems = mInfoItems;
		mItemId = mParams.mItemId;
		mGroupId = mParams.mParentId;
		mOrderId = obj.optString("OrderId", null);
	}

	/**
	 * putOpt skips null values, so message and items appear only when given. A JSONException is
	 * logged and nothing is posted, so the JS callback gets no answer.
	 */
	private void send(int what, String status, String message, JSONArray items) {
		try {
			JSONObject result = new JSONObject();
			result.put("status", status);
			result.putOpt("message", message);
			result.putOpt("items", items);
			JSONObject json = new JSONObject();
			json.put("callback", mCallbackId);
			json.put("result", result);
			mHandler.sendMessage(mHandler.obtainMessage(what, json));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each method posts one answer with its status word under PAYMENT_PURCHASE_CALLBACK.
	 */
	protected IPaymentResult mPurchaseCallback = new IPaymentResult() {
		public void onPaymentSucceeded() {
			send(JavaBridge.PAYMENT_PURCHASE_CALLBACK, "succeeded", null, null);
		}

		public void onPaymentError(String errorMessage) {
			send(JavaBridge.PAYMENT_PURCHASE_CALLBACK, "error", errorMessage, null);
		}

		public void onPaymentPostponed() {
			send(JavaBridge.PAYMENT_PURCHASE_CALLBACK, "postponed", null, null);
		}

		public void onPaymentCancelled() {
			send(JavaBridge.PAYMENT_PURCHASE_CALLBACK, "cancelled", null, null);
		}
	};

	protected IInfoResult mInfoCallback = new IInfoResult() {
		// Each Bundle becomes a JSON object key by key, with JSONObject.wrap converting values
		// such as arrays and collections. A value wrap can't convert comes back null and its key
		// is dropped. An empty list still answers succeeded, with an empty items array.
		public void onInfoSucceeded(List<Bundle> infoBundleList) {
			JSONArray items = new JSONArray();
			for (Bundle bundle : infoBundleList) {
				JSONObject item = new JSONObject();
				for (String key : bundle.keySet()) {
					try {
						item.put(key, JSONObject.wrap(bundle.get(key)));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				items.put(item);
			}
			send(JavaBridge.PAYMENT_INFO_CALLBACK, "succeeded", null, items);
		}

		public void onInfoError(String errorMessage) {
			send(JavaBridge.PAYMENT_INFO_CALLBACK, "error", errorMessage, null);
		}
	};

	/**
	 * Ignores the view root and fails through the given callback rather than mPurchaseCallback.
	 */
	public void showUI(ViewGroup uiRoot, IPaymentResult callback) {
		callback.onPaymentError(NOT_SUPPORTED);
	}

	public boolean hasUI() {
		return false;
	}

	public void doPayment() {
		mPurchaseCallback.onPaymentError(NOT_SUPPORTED);
	}

	public void getProductInfo() {
		mInfoCallback.onInfoError(NOT_SUPPORTED);
	}
}
