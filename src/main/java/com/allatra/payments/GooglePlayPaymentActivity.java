/*
 * Runs one Google Play purchase for the SKU, order id and public key passed in its launching
 * Intent. onCreate sets up IabHelper and, once setup succeeds, launches the purchase flow;
 * onActivityResult passes results to the helper. Subscriptions finish at once, while other items
 * are consumed first and reported only after consumption succeeds. Every outcome finishes with
 * RESULT_OK and the launching Intent, whose errorCode extra is 0 for success or 1 for failure and
 * whose result extra holds the message.
 */
package com.allatra.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.allatra.AllatraActivity;
import com.allatra.payments.googleplay.IabHelper;
import com.allatra.payments.googleplay.IabResult;
import com.allatra.payments.googleplay.Inventory;
import com.allatra.payments.googleplay.Purchase;

public class GooglePlayPaymentActivity extends AllatraActivity {

	// The helper object
	IabHelper mHelper;
	private String sku;
	private String mOrderId;
	private String base64EncodedPublicKey;
	
    // Debug tag, for logging
    static final String TAG = "Google Play Payments";
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // A failed purchase returns the message built from result through complainAndFinish.
            if (result.isFailure()) {
                complainAndFinish("Error purchasing " + result);
                return;
            }

            // Purchase successful. Provision content to user.

            if (purchase.getItemType().equals("subs")) {
                // This is a subscription; update UI and we're done.
				Intent intent = getIntent();
	            // Success is signalled by errorCode 0 rather than by the result code, which is
	            // RESULT_OK on every path here.
	            intent.putExtra("errorCode", 0);
	            intent.putExtra("result", "" + result);
	            GooglePlayPaymentActivity.this.setResult(Activity.RESULT_OK,
				                        intent);
	            GooglePlayPaymentActivity.this.finish();
                return;
            }
            else {
            	// This is a non-subscription, so we need to consume it before we provision.
                Log.d(TAG, "Purchase successful. Starting to consume");
                try {
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
                catch (IabHelper.IabAsyncInProgressException e) {
                	complainAndFinish("Error consuming product. Another async operation in progress.");
                }
            }
        }
    };

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Consumes an already owned purchase of sku when one exists; when none exists it does
        // nothing and the activity stays open.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                complainAndFinish("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            /*
             * Check for items we own.
            */
            Purchase purchase = inventory.getPurchase(sku);
        	if(purchase != null) {
                try {
                    // Consuming an owned copy of sku lets it be bought again; success then
                    // finishes through mConsumeFinishedListener like a fresh purchase.
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
                catch (IabHelper.IabAsyncInProgressException e) {
                	complainAndFinish("Error consuming product. Another async operation in progress.");
                }
        	}
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // A failed consumption becomes errorCode 1 through complainAndFinish, even though the
            // purchase itself went through.
            if (result.isSuccess()) {
				Intent intent = getIntent();
	            intent.putExtra("errorCode", 0);
	            intent.putExtra("result", "" + result);
	            GooglePlayPaymentActivity.this.setResult(Activity.RESULT_OK,
				                        intent);
	            GooglePlayPaymentActivity.this.finish();
            }
            else {
            	complainAndFinish("Error consuming " + result);
            }
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Extras are read before the helper is created; a null key or SKU is passed on to
		// IabHelper as is.
		mOrderId = getIntent().getStringExtra("orderId");
		sku = getIntent().getStringExtra("sku");
		base64EncodedPublicKey = getIntent().getStringExtra("base64EncodedPublicKey");
		// Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complainAndFinish("Problem setting up in-app billing: " + result);
                    return;
                }

                // IAB is fully set up. Now launch the purchase flow.
                Log.d(TAG, "Setup successful.");
                try {
            		// Request code 10001 ties the purchase screen's reply to this flow in
            		// onActivityResult, and mOrderId is passed as the final argument of
            		// launchPurchaseFlow.
            		mHelper.launchPurchaseFlow(GooglePlayPaymentActivity.this, sku, 10001, 
                            mPurchaseFinishedListener, mOrderId);
                }
                catch (IabHelper.IabAsyncInProgressException e) {
                	complainAndFinish("Error launching purchase flow. Another async operation in progress.");
                }
            }
        });
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Results go to mHelper first; only those it does not handle reach the superclass.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "Destroying helper.");
		if(mHelper != null) {
			mHelper.disposeWhenFinished();
		}
        mHelper = null;
    }

    // Reports the error back to the caller through the result intent and closes the activity
    void complainAndFinish(String message) {
        Log.e(TAG, "Error: " + message);
		// The launching Intent is reused as the result, so sku, orderId and the key travel back
		// alongside errorCode 1 and the message; RESULT_OK is still used, leaving errorCode as the
		// only failure signal.
		Intent intent = getIntent();
        intent.putExtra("errorCode", 1);
        intent.putExtra("result", message);
        GooglePlayPaymentActivity.this.setResult(Activity.RESULT_OK,
			                        intent);
        GooglePlayPaymentActivity.this.finish();
    }
    
}
