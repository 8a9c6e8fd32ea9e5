/*
 * Stand-in for Samsung IAP's SamsungIapHelper. The Samsung IAP package is not on this device: it is reported
 * as not installed, its service does not bind, an item list comes back empty and a purchase ends as not made.
 */
package com.allatra.payments.plasma;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import java.util.ArrayList;

public class SamsungIapHelper {
	private static final String TAG = "SamsungIapHelper";

	private OnInitIapListener mOnInitIapListener;
	private OnGetItemListListener mOnGetItemListListener;
	private OnPurchaseListener mOnPurchaseListener;
	private ProgressDialog mProgressDialog;

	public interface OnInitIapListener {
		void onSucceedInitIap();
	}

	public interface OnGetItemListListener {
		void onSucceedGetItemList(ArrayList<ItemVO> itemList);
	}

	public interface OnPurchaseListener {
		void onPurchaseFinished(boolean success);
	}

	public interface OnIapBindListener {
		void onBindIapFinished(int errorCode);
	}

	// One helper per caller, so no listener outlives the plugin that set it.
	public static SamsungIapHelper getInstance(Context context, int mode) {
		return new SamsungIapHelper();
	}

	public void setOnInitIapListener(OnInitIapListener listener) {
		mOnInitIapListener = listener;
	}

	public void setOnGetItemListListener(OnGetItemListListener listener) {
		mOnGetItemListListener = listener;
	}

	public void setOnPurchaseListener(OnPurchaseListener listener) {
		mOnPurchaseListener = listener;
	}

	public boolean isInstalledIapPackage(Context context) {
		return false;
	}

	public boolean isValidIapPackage(Context context) {
		return false;
	}

	// The package cannot be installed here: a waiting item list ends empty, a waiting purchase as not made.
	public void installIapPackage(Activity activity) {
		Log.i(TAG, "Samsung IAP package is not installed");
		if (mOnGetItemListListener != null) {
			mOnGetItemListListener.onSucceedGetItemList(new ArrayList<ItemVO>());
		}
		purchaseNotMade();
	}

	public void bindIapService(OnIapBindListener listener) {
		listener.onBindIapFinished(-1);
	}

	public void safeInitIap(Activity activity) {
		purchaseNotMade();
	}

	public void safeGetItemList(Activity activity, String groupId, int startNum, int endNum, String itemType) {
		// Only logs; the item-list listener is not called here, whereas the public helper fetches
		// the list from the IAP service and passes it to onSucceedGetItemList.
		Log.i(TAG, "no item list without the IAP service");
	}

	public void startAccountActivity(Activity activity) {
		purchaseNotMade();
	}

	public void startPurchase(Activity activity, int mode, String groupId, String itemId) {
		purchaseNotMade();
	}

	public void verifyPurchaseResult(Activity activity, PurchaseVO purchase) {
		purchaseNotMade();
	}

	private void purchaseNotMade() {
		dismissProgressDialog();
		if (mOnPurchaseListener != null) {
			mOnPurchaseListener.onPurchaseFinished(false);
		}
	}

	public void showProgressDialog(Context context) {
		mProgressDialog = ProgressDialog.show(context, "", "", true);
	}

	public void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	public void showIapDialog(Activity activity, String title, String message, boolean cancelable, final Runnable onOk) {
		new AlertDialog.Builder(activity)
			.setTitle(title)
			.setMessage(message)
			.setCancelable(cancelable)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (onOk != null) {
						onOk.run();
					}
				}
			})
			.show();
	}
}
