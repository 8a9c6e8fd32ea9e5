/*
 * Holds app-wide constants and static accessors for configuration: the API host and service base
 * URIs, the SPID and other string resources looked up by name, per-provider push registration ids
 * kept in default shared preferences, and the launch intent for WIGActivity. Nothing is cached, so
 * each call reads the current preferences and resources through the given Context.
 */
package com.allatra.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.allatra.R;
import com.allatra.WIGActivity;
import com.allatra.helper.Utils;

public class Settings 
{
	private static final String PUSH_NOTIFICATION_ID_KEY = "PushNotificationID";
	
	public static final boolean monitorNetworkQuality = true;
	
	public static final boolean useEmbeddedGames = true;
	public static final boolean useEmbeddedVmCm = true;

	public static final boolean useFixedAPIHost = false;
	public static final String DEFAULT_API_HOST = "http://www.learning-app.example";
	
	public static final boolean khmerFontEnabled = false;
	
	public static final boolean TEST_NETWORKAPI_GETFILE_RANDOM_ERROR = false;
	public static final double TEST_NETWORKAPI_GETFILE_RANDOM_ERROR_PROBABILITY = 0.5;
	
	public static final int CONNECTION_TIMEOUT =90000;
	
	public static final int READ_FIRST_CHUNK_TIMEOUT =60000;
	
	public static final int READ_CHUNK_TIMEOUT =60000;
	
    public static String getAPIHost(Context context)
    {
        // With useFixedAPIHost false the host comes from the preference named by the
        // location_api_host_key resource, falling back to DEFAULT_API_HOST when it has not been
        // set.
        return useFixedAPIHost? DEFAULT_API_HOST : PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.location_api_host_key), DEFAULT_API_HOST);
    }

    public static Uri getBaseUri(Context context) 
    {
        // With the default host this gives DEFAULT_API_HOST + "/service"; buildCommandUrl appends
        // command paths to it.
        return Uri.parse(getAPIHost(context) + "/service");
    }

    public static Uri getStarhubUri(Context context) 
    {
        return Uri.parse(getAPIHost(context) + "/service/starhub");
    }
    
    public static String getSPID(Context context)
    {
        // A null context yields an empty string, so built URLs then carry an empty SPID parameter.
        return context != null ? context.getString(R.string.spid) : "";
    }
    
    public static String getAppConfigValue(Context context, String key)
    {
    	String res = "";

    	if(context != null)
    	{
    		// Two keys are computed from package information; any other key is looked up as a
    		// string resource of the same name, and a missing resource (id 0) leaves the result
    		// empty.
    		if (key.equals("build_version"))
    		{
    			res = Integer.toString(Utils.getBuildVersion(context));
    		}
    		else if (key.equals("build_version_name"))
    		{
    			res = Utils.getBuildVersionName(context);
    		}
    		else
    		{
    			int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
    			if (id != 0)
    				res = context.getString(id);

    			// Builds installed from Google Play report a Google platform name
    			if(key.equals("platform_name"))
    			{
    				PackageManager pm = context.getPackageManager();
    				String installerPackageName = pm.getInstallerPackageName(context.getPackageName());
    				// Only for apps installed through the Play store: a resource value of
    				// "android_nst" becomes "android_google_nst", and any other value, including
    				// empty, becomes "android_google".
    				if(installerPackageName != null && installerPackageName.equals("com.android.vending"))
    				{
    					if (res.equals("android_nst"))
    						res = "android_google_nst";
    					else
    						res = "android_google";
    				}
    			}
    		}
    	}    	
    	
        return res;
    }

    public static String getPushProvider(Context context)
    {
        String baidu_app_id = Settings.getAppConfigValue(context, "baidu_app_id");
        // A non-empty baidu_app_id resource selects the first name, otherwise "GCM"; the name also
        // prefixes the preference key for the push id.
        return baidu_app_id.length() > 0 ? "Baidu" : "GCM";
    }
    
    public static String getPushNotificationID(Context context)
    {
        return getPushNotificationID(context, getPushProvider(context));
    }

    public static String getPushNotificationID(Context context, String provider)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // For example provider "GCM" reads key "GCMPushNotificationID"; an id never stored gives
        // "".
        return prefs.getString(provider+PUSH_NOTIFICATION_ID_KEY, "");
    }
    
    public static void setPushNotificationID(Context context, String providerName, String deviceId)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putString(providerName+PUSH_NOTIFICATION_ID_KEY, deviceId);
        // commit writes synchronously before returning; its success flag is not checked.
        edit.commit();
    }
    
	public static Intent getLimAppIntent(Context context)
    {
        Intent appIntent = new Intent(context, WIGActivity.class);
        
        appIntent.putExtra("StopSoundsOnPause", false);
		appIntent.putExtra("ForceLandscape", false);
        appIntent.putExtra("LoadWithOverviewMode", false);
        appIntent.putExtra("WebViewProgressLimit", 100);
        appIntent.putExtra("WebViewDisplaySplash", true);
        appIntent.putExtra("WebViewProgressHideManagedByJS", false);

        String SPID = Settings.getSPID(context);
        // For example SPID "123" gives "?spid=123".
        String params = "?spid=" + SPID;
        appIntent.putExtra("urlParams", params);

        appIntent.putExtra("LocalURL","file:///android_asset/cloudapp/plugins/qtw2.0/index.html");

        return appIntent;
    }
}
