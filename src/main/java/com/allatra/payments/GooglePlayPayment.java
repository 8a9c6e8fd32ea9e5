/*
 * Bridges the shared payment flow to Google Play billing through IabHelper along two separate
 * paths. getProductInfo sets up a helper, queries SKU details and turns them into price Bundles
 * for mInfoCallback. doPayment instead hands the SKU, order id and public key to
 * GooglePlayPaymentActivity, which runs the purchase. mResultHandler later turns the returned
 * Intent into a mPurchaseCallback success or error. Both paths stop early with an error callback
 * when no billing key is configured.
 */
package com.allatra.payments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;

import com.allatra.WIGActivity;
import com.allatra.payments.googleplay.IabHelper;
import com.allatra.payments.googleplay.IabResult;
import com.allatra.payments.googleplay.Inventory;
import com.allatra.payments.googleplay.SkuDetails;
import com.allatra.service.Settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GooglePlayPayment extends BasePayment {
	public GooglePlayPayment(Context context, Handler handler, JSONObject obj) {
		super(context, handler, obj);
		TAG = "Google Play Payments";
		mItemId = mParams.mItemId;
		// The key comes from app configuration under GOOGLE_PLAY_BILLING_KEY; a null or empty
		// value is checked by getProductInfo and doPayment, not here.
		base64EncodedPublicKey = Settings.getAppConfigValue(mContext, GOOGLE_PLAY_BILLING_KEY);
	}
	
	// The helper object
		private IabHelper mHelper;

	    private String base64EncodedPublicKey = null;

	    public static String GOOGLE_PLAY_BILLING_KEY = "google_play_billing_key";

	    // Callback when purchase finished; errorCode 0 means success
	    
	    private Handler mResultHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// msg.obj must be an Intent carrying the extras that GooglePlayPaymentActivity
				// writes; a missing errorCode defaults to 1, so it counts as an error, and only 0
				// is success.
				Intent intent = (Intent)msg.obj;
	            int responseCode = intent.getIntExtra("errorCode", 1);
	            String result = intent.getStringExtra("result");
	            if(responseCode == 0) {
		            mPurchaseCallback.onPaymentSucceeded();
	            } else {
	            	mPurchaseCallback.onPaymentError(result);
	            }
			}
	    };

	    /**
	     * Runs after the inventory query started in getProductInfo; a failed query only logs and
	     * returns, so mInfoCallback gets no call in that case.
	     */
	    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	            Log.d(TAG, "Query inventory finished.");

	            // Is it a failure?
	            if (result.isFailure()) {
		            Log.e(TAG, "Failed to query inventory: " + result);
		            return;
	            }

	            Log.d(TAG, "Query inventory was successful: " + result + "inventory: " + inventory);

	            ArrayList<Bundle> prices = new ArrayList<Bundle>();
	            // Only SKUs in mInfoItems are reported, and those without details are skipped:
	            // with mInfoItems ["a", "b"] and details only for "a", one Bundle is sent. When
	            // mInfoItems is null the list stays empty even though mItemId was queried.
	            if(mInfoItems != null) {
	            	for(String sku : mInfoItems) {
	    	            SkuDetails skuDetails = inventory.getSkuDetails(sku);
	    	            if(skuDetails != null) {
		    	            Bundle priceBundle = new Bundle();
		    	            priceBundle.putString("formattedPrice", skuDetails.getPrice());
		    	            priceBundle.putString("productId", skuDetails.getSku());
		    	            prices.add(priceBundle);
	    	            }
	            	}
	            }
	            mInfoCallback.onInfoSucceeded(prices);

	        }
	    };

	    public void showUI(ViewGroup uiRoot, IPaymentResult callback) {
	    }
	    
	    public boolean hasUI() {
	    	return false;
	    }
	    
	    public void getProductInfo() {
	        Log.i(TAG, "getProductInfo");
	        // Checked before the helper is created, so no setup starts without a key to verify
	        // signatures with.
	        if (base64EncodedPublicKey == null || base64EncodedPublicKey.equals("")) {
	        	mInfoCallback.onInfoError("Problem setting up in-app billing: public key not found");
	        	return;
	        }
	        // Create the helper, passing it our context and the public key to verify signatures with
	        mHelper = new IabHelper(mContext, base64EncodedPublicKey);

	        // enable debug logging (for a production application, you should set this to false).
	        mHelper.enableDebugLogging(true);

	        // Start setup. This is asynchronous and the specified listener
	        // will be called once setup completes.
	        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	            public void onIabSetupFinished(IabResult result) {
	                if (!result.isSuccess()) {
	                    // Oh noes, there was a problem.
	                    mInfoCallback.onInfoError("Problem setting up in-app billing: " + result);

	                    return;
	                }

	                // IAB is fully set up. Now, let's get an inventory of stuff we own.
	                Log.d(TAG, "Setup successful. Querying inventory.");
	                try {
	                	List<String> infoItems;
	                	// A copy of mInfoItems is queried; with no list, the single mItemId is
	                	// queried instead.
	                	if(mInfoItems != null) {
	                		infoItems = new ArrayList<String>(mInfoItems);
	                	} else {
	                		infoItems = new ArrayList<String>();
	                		infoItems.add(mItemId);
	                	}
	                	mHelper.queryInventoryAsync(true, null, infoItems, mGotInventoryListener);
	                } catch (IabHelper.IabAsyncInProgressException e) {
	                    Log.e(TAG, "Error querying inventory. Another async operation in progress.");
	                }
	            }
	        });	    	
	    }
	    public void doPayment() {
	        if (base64EncodedPublicKey == null || base64EncodedPublicKey.equals("")) {
	        	mPurchaseCallback.onPaymentError("Problem setting up in-app billing: public key not found");
	        	return;
	        }
	    	
	    	((WIGActivity)mContext).registerResultHandler(mResultHandler);
	    	// The extra names sku, orderId and base64EncodedPublicKey must match what
	    	// GooglePlayPaymentActivity.onCreate reads.
	    	Intent intent = new Intent(mContext, GooglePlayPaymentActivity.class);
	    	intent.putExtra("sku", mItemId);
	    	intent.putExtra("orderId", mOrderId);
	    	intent.putExtra("base64EncodedPublicKey", base64EncodedPublicKey);
	    	((WIGActivity)mContext).startActivityForResult(intent, 10001);        
	    }
}
