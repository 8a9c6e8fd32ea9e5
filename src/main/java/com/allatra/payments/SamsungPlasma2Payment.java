/*
 * Runs an in-app purchase through the shared IapHelper for two flows: fetching prices and buying
 * one item. For prices, getProductInfo binds the service and requests the item list for mGroupId,
 * and onSucceedGetItemList filters the result into Bundles for mInfoCallback. For a purchase,
 * doPayment registers mPurchaseHandler with the activity and starts account authorization. An
 * authorization result (request code 2) binds and initializes the service, and onSucceedInitIap
 * then registers the inherited mHandler and starts the purchase. The helper is created only in the
 * constructor, so every flow needs real group and item ids.
 */
package com.allatra.payments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;

import com.allatra.WIGActivity;
import com.allatra.helper.Localization;
import com.allatra.payments.plasma.ItemVO;
import com.allatra.payments.plasma.PurchaseVO;
import com.allatra.payments.plasma.SamsungIapHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class SamsungPlasma2Payment extends BasePayment implements SamsungIapHelper.OnInitIapListener, SamsungIapHelper.OnGetItemListListener, SamsungIapHelper.OnPurchaseListener
{
	/**
	 * Stays null when either id is "-1"; no method checks for null before using it.
	 */
	private SamsungIapHelper mSamsungIapHelper = null;
	
	/**
	 * The initial 1 is never used, because the constructor sets 0 before passing the mode to
	 * getInstance.
	 */
	private int mIapMode = 1;
	
	public SamsungPlasma2Payment(Context context, Handler handler, JSONObject jsonObject)
	{
		super(context, handler, jsonObject);
		
		mIapMode = 0;

		if (!"-1".equals(mGroupId) && !"-1".equals(mItemId))
		{
			// Registering the init listener here means any later safeInitIap success reaches
			// onSucceedInitIap.
			mSamsungIapHelper = SamsungIapHelper.getInstance(mContext, mIapMode);
			mSamsungIapHelper.setOnInitIapListener(this);
		}
	}
	
	/**
	 * Used after account authorization succeeds; a successful bind runs safeInitIap, and a failed
	 * one closes the progress dialog that doPayment opened. mContext must be an Activity because
	 * of the casts.
	 */
	private void bindIapService()
	{
		Log.i("AllatraPurchase", "bind IAP service");
		mSamsungIapHelper.bindIapService(new SamsungIapHelper.OnIapBindListener()
		{
			@Override
			public void onBindIapFinished(int errorCode)
			{
				if (0 == errorCode)
				{
					mSamsungIapHelper.safeInitIap((Activity) mContext);
				}
				else
				{
					mSamsungIapHelper.dismissProgressDialog();
					mSamsungIapHelper.showIapDialog((Activity) mContext, Localization.getLocalizedText(mContext, "InAppPurchase"), "iap service bind failed", true, null);
				}

			}
		});
	}

	/**
	 * Same bind as bindIapService, but on success it requests the item list for mGroupId, with the
	 * remaining arguments passed as they stand.
	 */
	private void bindItemListService()
	{
		Log.i("AllatraPurchase", "bind Item List service");
		mSamsungIapHelper.bindIapService(new SamsungIapHelper.OnIapBindListener()
		{
			@Override
			public void onBindIapFinished(int errorCode)
			{
				if (0 == errorCode)
				{
					mSamsungIapHelper.safeGetItemList((Activity) mContext, mGroupId, 1, 10000, "02");
				}
				else
				{
					mSamsungIapHelper.dismissProgressDialog();
					mSamsungIapHelper.showIapDialog((Activity) mContext, Localization.getLocalizedText(mContext, "InAppPurchase"), "iap service bind failed", false, null);
				}

			}
		});
	}
	
	@Override
	public void getProductInfo()
	{
		Log.i(TAG, "getProductInfo");
		// The listener is set before binding so that the list result reaches onSucceedGetItemList;
		// when the package is absent, only the install starts and mInfoCallback is not called
		// here.
		mSamsungIapHelper.setOnGetItemListListener(this);
		
		if (true == mSamsungIapHelper.isInstalledIapPackage(mContext))
		{
			if (true == mSamsungIapHelper.isValidIapPackage(mContext))
			{
				bindItemListService();
			}
			else
			{
				mSamsungIapHelper.showIapDialog((Activity) mContext, Localization.getLocalizedText(mContext, "InAppPurchase"), Localization.getLocalizedText(mContext, "InvalidIAPPackage"), true, null);
			}
		}
		else
		{
			mSamsungIapHelper.installIapPackage((Activity) mContext);
		}	
		
	}

	@Override
	public void doPayment()
	{
		Log.i(TAG, "doPayment");
		// API levels 11 to 13 are refused; the error reaches mPurchaseCallback only when the
		// dialog's OK runnable runs.
		if (android.os.Build.VERSION.SDK_INT >= 11 && android.os.Build.VERSION.SDK_INT <= 13) {
			Runnable OkBtnRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					mPurchaseCallback.onPaymentError("Honeycomb is not supported");
				}
			};
			mSamsungIapHelper.showIapDialog((Activity) mContext, Localization.getLocalizedText(mContext, "InAppPurchase"), Localization.getLocalizedText(mContext, "InAppPurchaseRequiresSystemUpdate"), false, OkBtnRunnable);
		
		}
		else
		{
			((WIGActivity)mContext).registerResultHandler(mPurchaseHandler);
			mSamsungIapHelper.setOnPurchaseListener(this);
			
			if (true == mSamsungIapHelper.isInstalledIapPackage(mContext))
			{
				if (true == mSamsungIapHelper.isValidIapPackage(mContext))
				{
					Log.i("AllatraPurchase", "start Account authorization");
					
					// The dialog stays open until init succeeds or the bind or authorization
					// fails, and each of those paths dismisses it.
					mSamsungIapHelper.showProgressDialog(mContext);
					mSamsungIapHelper.startAccountActivity((Activity) mContext);
				}
				else
				{
					Log.i("AllatraPurchase", "show IAP Dialog");
					
					Runnable OkBtnRunnable = new Runnable()
					{
						@Override
						public void run()
						{
							mPurchaseCallback.onPaymentError("Invalid IAP package");
						}
					};
					mSamsungIapHelper.showIapDialog((Activity) mContext, Localization.getLocalizedText(mContext, "InAppPurchase"), Localization.getLocalizedText(mContext, "InvalidIAPPackage"), false, OkBtnRunnable);
			
				}
			}
			else
			{
				Log.i("AllatraPurchase", "install IAP Package");
				// No callback is fired on this path, so the payment stays pending until the caller
				// tries again.
				mSamsungIapHelper.installIapPackage((Activity) mContext);
			}
		}
	}

	@Override
	public boolean hasUI()
	{
		return false;
	}

	@Override
	public void showUI(ViewGroup layoutPlacement, IPaymentResult callback)
	{
	}

	/**
	 * Init completes only after the chain doPayment → account result → bindIapService →
	 * safeInitIap.
	 */
	@Override
	public void onSucceedInitIap()
	{
		Log.i("AllatraPurchase", "IAP init succeed");
		
		mSamsungIapHelper.dismissProgressDialog();
		
		((WIGActivity)mContext).registerResultHandler(mHandler);
		// 1 = single purchase mode
		mSamsungIapHelper.startPurchase((Activity) mContext, 1, mGroupId, mItemId);
	}

	@Override
	public void onSucceedGetItemList(ArrayList<ItemVO> itemList)
	{
		mSamsungIapHelper.dismissProgressDialog();
		
		Log.i("AllatraPurchase", "IAP get item list succeed");
		
		ArrayList<Bundle> result = new ArrayList<Bundle>();
		// The break keeps duplicate requested ids from adding an item twice, and output follows
		// the returned list's order. For example, returned A,B,C with requested C,A,A gives [A,C].
		// Requested ids that are not returned are simply left out.
		for (ItemVO item : itemList)
		{
			for (String requestedItem : mInfoItems)
			{
				if (item.getItemId().equals(requestedItem))
				{
					Bundle itemInfo = new Bundle();
					itemInfo.putString("formattedPrice", item.getItemPriceString());
					itemInfo.putString("productId", item.getItemId());						
					result.add(itemInfo);
					break;
				}
			}
		}
		mInfoCallback.onInfoSucceeded(result);
	}

	@Override
	public void onPurchaseFinished(boolean success)
	{
		if (success)
		{
			mPurchaseCallback.onPaymentSucceeded();
		}
		else
		{
			mPurchaseCallback.onPaymentError("Purchase error");
		}
	}

	
	/**
	 * Reads arg1 as the activity result code (-1 RESULT_OK, 0 RESULT_CANCELED), arg2 as the
	 * request code, and obj as the result Intent. Other request or result codes do nothing.
	 */
	private Handler mPurchaseHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Intent intent = (Intent) msg.obj;

			String resultObject = "";
			String errorString = "";
			int requestCode = msg.arg2;
			int resultCode = msg.arg1;

			Log.i("AllatraPurchase", "handler requestCode " + requestCode);
			Log.i("AllatraPurchase", "handler resultCode" + resultCode);

			switch (requestCode)
			{
				// account authentication result
				case 2:
					if (-1 == resultCode)
					{
						bindIapService();
					}
					else if (0 == resultCode)
					{
						mSamsungIapHelper.dismissProgressDialog();
						// On cancel the dialog is shown, but mPurchaseCallback is not notified.
						mSamsungIapHelper.showIapDialog((Activity) mContext, Localization.getLocalizedText(mContext, "SamsungAccountAuthentication"), Localization.getLocalizedText(mContext, "MsgAuthenticationHasBeenCancelled"), true, null);			
					}
					break;

				// purchase result
				case 1:
					if (null != intent)
					{
						
						Bundle purchaseIntentExtras = intent.getExtras();
						String 	thirdPartyName = "";
						// 0 means success, so start with a failure status
						int statusCode = 1;
						
						if (null != purchaseIntentExtras)
						{
							thirdPartyName = purchaseIntentExtras.getString("THIRD_PARTY_NAME");
							statusCode = purchaseIntentExtras.getInt("STATUS_CODE");
							errorString = purchaseIntentExtras.getString("ERROR_STRING");
							String itemId = purchaseIntentExtras.getString("ITEM_ID");
							
							Log.i("AllatraPurchase", "3rdParty Name : " + thirdPartyName + "\nItemId        : " + itemId + "\nStatusCode    : " + statusCode + "\nerrorString   : " + errorString);
						}
						else
						{
							mSamsungIapHelper.showIapDialog((Activity) mContext, Localization.getLocalizedText(mContext, "PaymentError"), Localization.getLocalizedText(mContext, "MsgPaymentWasNotProcessedSuccessfully"), true, null);
						}
						
						if (-1 == resultCode)
						{
							if (0 == statusCode)
							{
								// Only status 0 under RESULT_OK reaches here, so
								// purchaseIntentExtras is non-null.
								resultObject = purchaseIntentExtras.getString("RESULT_OBJECT");
								PurchaseVO purchaseData = new PurchaseVO(resultObject);
								mSamsungIapHelper.verifyPurchaseResult((Activity) mContext, purchaseData);
							}
							else
							{
								mSamsungIapHelper.showIapDialog((Activity) mContext, Localization.getLocalizedText(mContext, "PaymentError"), errorString, true, null);
							}
						}
						else if (0 == resultCode)
						{
							mSamsungIapHelper.showIapDialog((Activity) mContext, Localization.getLocalizedText(mContext, "PaymentCancelled"), Localization.getLocalizedText(mContext, "MsgPaymentCancelled"), true, null);
						}
					}
					break;

				default:
					break;
			}
		}
	};	

}
