/*
 * Downloads or posts data on a background thread and delivers the outcome to a caller-supplied
 * listener on the UI thread, optionally showing a progress dialog while it runs. The constructor
 * turns an int bit mask into boolean options, and the static buildCommandUrl composes the service
 * URLs these tasks fetch. onPreExecute shows the dialog, doInBackground picks one of three Utils
 * transfer calls and collects the result through an inner listener, and onPostExecute closes the
 * dialog. It then either reports the result or, on a null result, offers a retry dialog that
 * starts a new task with identical arguments, since an AsyncTask instance can only execute once.
 */
package com.allatra.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.allatra.helper.Utils;

// NetworkTask implements asynchronous downloading of data from web server
// compared to synchronous this has added benefit of displaying pogress dialog while data is downloading and also online checking
public class NetworkTask extends AsyncTask<Void, Void, String>
{
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the task,
     * which must therefore have one; progress callbacks from the transfer thread go through it so
     * the dialog and listener are touched on that thread.
     */
    protected Handler mHandler;	
    
    /**
     * Used for dialogs and for the Utils calls; the retry dialog is only shown when it is an
     * Activity that is not finishing.
     */
    private final Context mContext;
    private final String mUrl;

    /**
     * Built lazily by showProgressDialog and stays null when FLAG_DISPLAY_PROGRESS is clear.
     */
    private ProgressDialog mProgressDlg;
    private final boolean mDisplayProgress;
    
    // Indicates that data is fetched as a cached file
    private final boolean mGetCachedFile;
    
    private final boolean mMakeFileVisible;
    private final boolean mShowProgressBar;
    private final boolean mSuppressRetryDialog;
    private final boolean mRefreshCached;
    private final boolean mIsPostCommand;
    
    /**
     * Divided by 1024 to give the progress bar maximum, e.g. 2097152 gives 2048, while any value
     * below 1024 gives 0.
     */
    private final int mFileSize;
    
    /**
     * Kept whole so a retry task is rebuilt with exactly the same options.
     */
    private final int mFlags;
    
    /**
     * Sent as the request body only when FLAG_POST_DATA is set.
     */
    private String mPostData;

    private final Utils.NetworkResultListener mResultListener;
    
    private final String mProgressTitle;
    private final String mProgressText;

    /**
     * Written by the inner listener during the transfer; null means failure.
     */
    private String mResult;
    /**
     * Last code passed to the inner onError, 0 if it never ran; compared with
     * NETWORK_ERROR_TIMEOUT for the retry message and handed to the caller's onError.
     */
    private int mErrorCode;
    
    /**
     * Each flag is a distinct bit and they are OR-ed together, e.g. FLAG_DISPLAY_PROGRESS |
     * FLAG_DISPLAY_PROGRESS_BAR = 36 gives a dialog with a horizontal bar.
     */
    public static final int NO_FLAGS 						= 0;
    public static final int FLAG_SEND_USER_INFO 			= 1;	// Sends userId and timestamp to server as query parameters
    /**
     * This flag and FLAG_SEND_USER_INFO are read only by buildCommandUrl; the constructor ignores
     * them.
     */
    public static final int FLAG_USE_STARHUB_API			= 2;
    public static final int FLAG_DISPLAY_PROGRESS			= 4;
    public static final int FLAG_GET_CACHED_FILE 			= 8;
    public static final int FLAG_MAKE_FILE_VISIBLE			= 16;
    public static final int FLAG_DISPLAY_PROGRESS_BAR 		= 32;
    public static final int FLAG_SUPPRESS_RETRY_DIALOG  	= 128;
    public static final int FLAG_REFRESH_CACHED 			= 256;
    public static final int FLAG_POST_DATA					= 512;
    
    // **********************************************************************************************************************
    // Creates and initialize the objects
    // **********************************************************************************************************************
    
    // NetworkTask instances are created each time when some data need to be downloaded from the URL

    public NetworkTask(Context context, String url, int flags, String progressTitle, String progressText, Utils.NetworkResultListener resultCallback, int filesize, String postData) {
    		
        mContext = context;		
        mUrl = url;		
        mFlags = flags;		
        mProgressTitle = progressTitle;		
        mProgressText = progressText;		
        mResultListener = resultCallback;		
        mFileSize = filesize;
        
        // Each test is nonzero exactly when its bit is set; "> 0" works because every flag value
        // is positive.
        mDisplayProgress = (flags & FLAG_DISPLAY_PROGRESS) > 0;		
        mGetCachedFile = (flags & FLAG_GET_CACHED_FILE) > 0;		
        mMakeFileVisible = (flags & FLAG_MAKE_FILE_VISIBLE) > 0;		
        mShowProgressBar = (flags & FLAG_DISPLAY_PROGRESS_BAR) > 0;
        
        mSuppressRetryDialog = (flags & FLAG_SUPPRESS_RETRY_DIALOG) > 0;		
        mRefreshCached = (flags & FLAG_REFRESH_CACHED) > 0;		
        mIsPostCommand = (flags & FLAG_POST_DATA) > 0;		
        mPostData = postData;		
        mHandler = new Handler();
    }

    // **********************************************************************************************************************
    // Builds the URL of a service command with its query parameters
    // **********************************************************************************************************************
    
    public static String buildCommandUrl(Context context, String command, Bundle params, int flags) {
    	
        // Picks one of two base URIs by FLAG_USE_STARHUB_API, then appends the command as a path
        // segment, every Bundle entry as a query parameter, optional user parameters, and finally
        // SPID, which is always added.
        android.net.Uri.Builder builder;
        
        if ((flags & FLAG_USE_STARHUB_API) > 0) 
        {
            builder = Settings.getStarhubUri(context).buildUpon();
        } 
        else 
        {
            builder = Settings.getBaseUri(context).buildUpon();
        }
        
        // For example command "list" on the default base gives host + "/service/list".
        builder.appendPath(command);
        
        if (params != null) 
        {
            for (String key : params.keySet()) 
            {
                // Bundle.getString returns null for entries that are not Strings, so params should
                // hold only String values.
                builder.appendQueryParameter(key, params.getString(key));
            }
        }
        
        // Read once so the auth value and the trailing SPID parameter use the same SPID.
        String SPID = Settings.getSPID(context);
        
        if ((flags & FLAG_SEND_USER_INFO) > 0) 
        {
            String userId = Utils.getUserId(context);
            
            // Without a user id the three user parameters are left out, while SPID is still
            // appended.
            if (userId != null) 
            {
                // Add timestamp
                String timestamp = String.valueOf(System.currentTimeMillis());

                // Generate authentication key
                String auth = Helper.getAuth(userId, timestamp, SPID);
                
                builder.appendQueryParameter("UserId", userId);
                builder.appendQueryParameter("Timestamp", timestamp);                
                builder.appendQueryParameter("Auth", auth);
            }
        }
        
        builder.appendQueryParameter("SPID", SPID);
        
        String url = builder.build().toString();
        
        return url;
    }
    
    // **********************************************************************************************************************
    // Methods of 'AsyncTask' class which are overridden to achieve asynchronous download
    // **********************************************************************************************************************

    // **********************************************************************************************************************
    // Called when the task starts execution. Initialize the result string and start the progress dialog
    // **********************************************************************************************************************
    
    @Override
    protected void onPreExecute() {
        
    	// Cleared so the result only reflects what this run's listener stores.
    	mResult = null;
    	
        if (mDisplayProgress)
        {
            showProgressDialog();
        }
    }

    // **********************************************************************************************************************
    // Runs the download on a background thread
    // **********************************************************************************************************************
    
    @Override
    protected String doInBackground(Void... params)
    {
        Log.d("Allatra", "NetworkTask started");

        // Creates anonymous object
        Utils.NetworkResultListener resultListener = 
        		new Utils.NetworkResultListener()
        	{
            // Called from the transfer thread; posting moves both the bar update and the caller's
            // progress callback onto the handler's thread, where the dialog may be touched.
            public void onProgressChanged(final int progress)
            {
                mHandler.post(new Runnable()
                {
                    public void run()
                    {
                        // The bar is updated only when a dialog exists and
                        // FLAG_DISPLAY_PROGRESS_BAR was set.
                        if (mProgressDlg != null && mShowProgressBar)
                        {
                            mProgressDlg.setProgress(progress);
                        }
                        if (mResultListener != null)
                        {
                        	mResultListener.onProgressChanged(progress);
                        }                                                   
                    }
                });
            }
            
            // Stores instead of forwarding; onPostExecute delivers the data later on the UI
            // thread.
            public void onDataLoaded(Context context, String data)
            {
                mResult = data;
            }

            // A null result marks failure; the code is kept for the retry message and for
            // reportResult.
            public void onError(int code, long contentLen)
            {
                mResult = null;
                
                mErrorCode = code;
            }
        };
     
        
        // Calling the static method from the utils class to cache the data
        if (!mIsPostCommand)
        {
        	 // POST takes precedence: with FLAG_POST_DATA set, FLAG_GET_CACHED_FILE and
        	 // FLAG_REFRESH_CACHED have no effect.
        	 if (mGetCachedFile)
             {
                 Utils.getFileFromURL(mContext, mUrl, mMakeFileVisible, resultListener, mRefreshCached);
             }
             else
             {
                 Utils.getDataFromURL(mContext, mUrl, resultListener);
             }
        }
        else
        {
            Utils.postDataToURL(mContext, mUrl, mPostData, resultListener);
        }
        
        // Returns whatever the inner listener stored by the time the Utils call returned; if
        // onDataLoaded was not called by then, the result is null and handled as failure.
        return mResult;
    }
    
    // **********************************************************************************************************************
    // After the doInBackground has finished. Invoked on the UI thread after the background computation finishes. 
    // The result of the background computation is passed to this
    // **********************************************************************************************************************
    
    @Override
    protected void onPostExecute(final String result)
    {
        // Closed first so the progress dialog does not stay on screen beneath the retry dialog.
        if (mDisplayProgress)
        {
            dismissProgressDialog();
        }
        
        // On failure a dialog lets the user retry, unless it is suppressed
        if (result == null && !mSuppressRetryDialog) 
        {
        	// Any exception while building or showing the dialog falls through to the catch, which
        	// still reports the failure.
        	try
        	{
        		// Check that context is not null and it is instace of Activity (because AlertDialog can only be shown from Activity context) and check if Activity is finished.
        		if (mContext != null && mContext instanceof Activity && !((Activity)mContext).isFinishing())
        		{
        			AlertDialog.Builder tDialog = new AlertDialog.Builder(mContext);
        			
        			// The generic text stays unless the error was a timeout or the device is
        			// offline; timeout is checked first, so it wins even when offline.
        			String message = "Network error occured. Do you want to retry?";
        			
        			String errorTemplate = "Network error: %s. Do you want to retry?";
        			String StrTimeOut = "timeout waiting for server response";
        			String StrDevice  = "device is not connected to internet";
        			String StrRetry = "Retry";
        			String StrCancel = "Cancel";
        			
        			// For example a timeout gives "Network error: timeout waiting for server
        			// response. Do you want to retry?".
        			if (mErrorCode == Utils.NETWORK_ERROR_TIMEOUT)
        			{
        				message = String.format(errorTemplate, StrTimeOut);
        			}
        			else if (!Utils.isConnected(mContext))
        			{
        				message = String.format(errorTemplate, StrDevice);
        			}
        			
        			tDialog.setMessage(message);
        			// Not cancelable, so the user must press Retry or Cancel and the dialog cannot
        			// be dismissed without a decision.
        			tDialog.setCancelable(false);
        			
        			//we have set listener for when user clicks on "Retry" option
        			tDialog.setPositiveButton(StrRetry, 
        					new android.content.DialogInterface.OnClickListener() 
        				{
        					// when user clicks on Retry the same object is created again
        					public void onClick(DialogInterface dialog, int which) 
        					{
        						// This task's failure is never reported after Retry; the new task,
        						// with the same context, URL, flags, listener, size and post data,
        						// owns reporting from then on.
        						NetworkTask retryTask = new NetworkTask(mContext, mUrl, mFlags, mProgressTitle, mProgressText, mResultListener, mFileSize, mPostData);
        						
        						retryTask.execute();
        					}
        	
        				});
        			
        			//we have set listener for when user clicks on "Cancel" option
        			tDialog.setNegativeButton(StrCancel, 
        					new android.content.DialogInterface.OnClickListener()
        			{
        				// when user clicks on Cancel, reportResult calls the callBack funaction onError
        				public void onClick(DialogInterface dialog, int which) 
        				{
        					// Cancel delivers the failure to the caller's onError with the stored
        					// error code.
        					reportResult(result);
        				}
        			});
        			tDialog.show();
        		}
        		else
        		{
        			// No dialog can be shown here, so the failure is reported at once instead of
        			// being dropped.
        			Log.d("Allatra", "Activity has finished, cannot display AlertDialog");
        			
        			reportResult(result);
        		}
        	} 
        	catch (Exception e) 
        	{
        		// mContext value is not null but context wWindow created for an app which does not exists any more
        		
        		Log.d("Allatra", "NetworkTask::onPostExecute exception is caught, probable reason is creating dialog window with context of app which is finished");
        		e.printStackTrace();
        		
        		reportResult(result);
        	}
        } 
        // result is not null 
        else
        {
        	// Notify caller of result/error via callback
            reportResult(result);
        }
    }
    
    // Notify caller of result/error via callback
    
    protected void reportResult(String result)
    {
        // A null listener makes this a no-op; otherwise exactly one callback fires, with the
        // content length always passed as 0 on error.
        if (mResultListener != null)
        {
            if (result != null)
            {
                mResultListener.onDataLoaded(mContext, result);
            }
            else
            {
                mResultListener.onError(mErrorCode, 0);
            }
        }
    }
    
 // **********************************************************************************************************************
    // Called on the UI thread after cancel(boolean) is invoked and doInBackground(java.lang.Object[])
    // **********************************************************************************************************************
    
    @Override
    protected void onCancelled(String result)
    {
        // Only closes the dialog; the listener gets no callback for a cancelled task.
        if (mDisplayProgress)
        {
            dismissProgressDialog();
        }
    }
 // **********************************************************************************************************************
    // Displays the progress dialog. If mShowProgressBar is set it adds the progress bar to dialog
    // **********************************************************************************************************************
       
    private void showProgressDialog()
    {
        // Reuses an existing dialog rather than building a second one.
        if (mProgressDlg != null)
        {
            mProgressDlg.show();
        }
        else
        { 
            mProgressDlg = new ProgressDialog(mContext);
                        
            mProgressDlg.setTitle(mProgressTitle);
            mProgressDlg.setMessage(mProgressText);
            // Not cancelable, so the back key cannot hide it while the transfer runs.
            mProgressDlg.setCancelable(false);
            
            if (mShowProgressBar)
            {            	
            	mProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDlg.setProgress(0);
                // Progress values sent through onProgressChanged are drawn against this maximum.
                mProgressDlg.setMax(mFileSize/1024);
            }

            mProgressDlg.show();
        }
    }
    // **********************************************************************************************************************
    // Cancels the progress dialog
    // **********************************************************************************************************************
    
    private void dismissProgressDialog()
    {
        // Only called when FLAG_DISPLAY_PROGRESS is set, in which case onPreExecute has already
        // built the dialog.
        mProgressDlg.cancel();
    }
}
