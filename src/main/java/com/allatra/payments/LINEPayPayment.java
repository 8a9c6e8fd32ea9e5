/*
 * Starts a LINE Pay payment through the app's own API host. doPayment first checks that the LINE
 * app is installed at version code 230 or later. If it is, a progress dialog is shown and request
 * sends the order details to the server; if not, a dialog offers the store page or cancellation.
 * mResultListener parses the server reply: return code "0000" hands the app payment URL to pay,
 * which closes the dialog and opens that URL, and any other code shows the returned message and
 * reports an error.
 */
package com.allatra.payments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;

import com.allatra.helper.Utils;
import com.allatra.payments.line.LINEPayHelper;
import com.allatra.service.Settings;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LINEPayPayment extends BasePayment {
	/**
	 * Minimum version code of the LINE app accepted by isLinePayInstalled.
	 */
	int linePaySupportedVersion = 230;

	public LINEPayPayment(Context context, Handler handler, JSONObject obj) {
		super(context, handler, obj);
	}

	@Override
	public void showUI(ViewGroup uiRoot, IPaymentResult callback) {
		
	}
	
	@Override
	public boolean hasUI() {
		return false;
	}
	
    public void doPayment() {
        Log.i(TAG, "doPayment");
        if(isLinePayInstalled()) {
			mProgress = showProgress(mContext, null, "launching LINE Pay", false, true);		
			request();
        } else {
			new AlertDialog.Builder(mContext)
				.setTitle("LINE Pay")
				.setMessage("LINE Pay app needed")
				.setCancelable(false)
				.setPositiveButton("Install LINE Pay", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Choosing install opens the store page and reports the payment as
						// postponed rather than failed.
						launchUri("market://details?id=jp.naver.line.android");
						mPurchaseCallback.onPaymentPostponed();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mPurchaseCallback.onPaymentCancelled();
					}
				})
				.show();
        }
    }
    	
	public void request()
	{
		try {
			String currency = mParams.mCurrency;
			// Only the symbol "$" is mapped to "USD"; other currency values go into the URL as
			// given and without encoding.
			if(mParams.mCurrency.equals("$")) currency = "USD";
			String apiHost = Settings.getAPIHost(mContext);
			Log.d("LINEPAY", "apiHost: " + apiHost);
			String productImageUrl = URLEncoder.encode(mParams.mItemImageUrl, "UTF-8");
			String productName = URLEncoder.encode(mParams.mItemName, "UTF-8");
			String amount = URLEncoder.encode(mParams.mPrice, "UTF-8");
			// Image URL, name, amount and apiHost are URL-encoded, so a name "Gold Pack" becomes
			// "Gold+Pack"; currency and mOrderId are appended as is.
			String url = apiHost + "/main/line/request.jsp?productImageUrl=" + productImageUrl + "&productName=" + productName + "&amount=" + amount + "&currency=" + currency + "&orderId=" + mOrderId + "&apiHost=" + URLEncoder.encode(apiHost, "UTF-8");
			LINEPayHelper.request(url, mResultListener);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void pay(String paymentUrl)
	{
		closeProgress();	
		launchUri(paymentUrl);
	}
	
	private boolean isLinePayInstalled()
	{
		boolean installed = false;
		try {
			// getPackageInfo throws when the package is absent; that is caught and leaves
			// installed false, as does a version code below linePaySupportedVersion, such as 229.
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo("jp.naver.line.android", 0);
			int versionCode = packageInfo.versionCode;
			installed = versionCode >= linePaySupportedVersion;
		} catch(Exception ex) {
		}
		return installed;
	}

	/**
	 * Builds and shows the dialog, then returns it so the caller can keep it for closeProgress.
	 */
	public static ProgressDialog showProgress(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
		ProgressDialog d = new ProgressDialog(context);
	    
	    d.setTitle(title);
	    d.setMessage(message);
	    d.setIndeterminate(indeterminate);
	    d.setCancelable(false);
	    d.show();
	    return d;
	}

	
	void closeProgress() {
		try {
			// Clearing mProgress after dismissing makes repeated calls, from pay and from error
			// paths, do nothing.
			if(mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	private void launchUri(String uriString) {
		try {
			Uri uri = Uri.parse(uriString);
			// Used both for the store link and for the payment URL from the server; a failure to
			// start a viewer is only printed.
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			mContext.startActivity(intent);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	String mDomain = "api-pay.line.me";
	private ProgressDialog mProgress = null;
	
	public Utils.NetworkResultListener mResultListener = new Utils.NetworkResultListener() {
		@Override
		public void onError(int code, long contentLength) {
			mPurchaseCallback.onPaymentError("LINE Pay error");
		}
		
		@Override
		public void onProgressChanged(int downloadedBytes) {
		}
	
		@Override
		public void onDataLoaded(Context context, String data) {
			JSONObject jObject = null;
			try {
				jObject = new JSONObject(data);
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
			// jObject stays null when the reply is not valid JSON, which is reported as an error
			// after the dialog is closed.
			if(jObject == null) {
				closeProgress();	
				mPurchaseCallback.onPaymentError("LINE Pay error");
			} else {
				Log.d("LINEPayAPI", jObject.toString());
				try {
					// "0000" is the only return code treated as success; success here only opens
					// the payment URL and calls no mPurchaseCallback method.
					if(jObject.getString("returnCode").equals("0000")) {
						JSONObject payObj = jObject.getJSONObject("info").getJSONObject("paymentUrl");
						if(payObj != null) {
							String paymentUrl = payObj.getString("app");
							pay(paymentUrl);
						}
					} else {
						// Any other code shows the server's returnMessage to the user before a
						// generic error is reported.
						String message = jObject.getString("returnMessage");
						closeProgress();
						AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
						alert.setTitle("Error");
						alert.setMessage(message);
						alert.create().show();
						mPurchaseCallback.onPaymentError("LINE Pay error");
					}
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
		}
	};
	

}
