/*
 * Registers the app with Baidu push when a Baidu app ID is configured and no Baidu push ID is
 * stored yet, and stops the push service on request. register checks both settings on the calling
 * thread and passes the startWork call to an AsyncTask so it runs off the main thread.
 */
package com.allatra;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;
import com.allatra.service.Settings;

public class PushNotificationManager {
    public static final String TAG = PushNotificationManager.class.getSimpleName();
    public static String BAIDU_APP_ID_KEY = "baidu_app_id";



	//==================== Configuration for BAIDU ======================
    public static void register(Context context)	{
		String app_id = Settings.getAppConfigValue(context, BAIDU_APP_ID_KEY);
		// An empty app ID means push is not configured, and a non-empty stored Baidu ID skips
		// registration, so repeated launches don't start it again.
		if(app_id.equals("") || !Settings.getPushNotificationID(context, "Baidu").equals(""))
			return;

        Log.d(TAG, "sending registration request to baidu");
        registerInBackground(context, app_id);
    }
    
    public static void unregister(Context context)	{
    	PushManager.stopWork(context);
    }
    

    /**
     * Registers the application with the Baidu push service asynchronously.
     */
    private static void registerInBackground(final Context context, final String appId) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
            	// Exceptions from startWork are logged and not rethrown, so a failure does not
            	// crash the background task.
            	try {
            		PushManager.startWork(context, 0, appId);
				} catch (Exception e) {
					Log.e(TAG, "Error :" + e.getMessage());
				}
                return "";
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }
}
