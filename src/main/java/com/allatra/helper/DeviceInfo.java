/*
 * Collects device, telephony, display and push-registration details into JSON objects for
 * reporting. getDeviceInfo compares the build version with the one stored in default shared
 * preferences, so a full report is produced only on the first run and a version-only note after an
 * upgrade. getFullDeviceInfo and getDeviceIdInfo build fresh objects on every call. The populate
 * methods catch JSON errors themselves and keep whatever keys were already written.
 */
package com.allatra.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.allatra.service.Settings;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

	/**
	 * Get device info, the info includes buildType, IMEI, IMSI, brand, type,
	 * country, model, resolution, OS, operator, OSVersion, networkType
	 * 
	 * If CloudApp has been installed for the first time, the device info is returned.
	 * If the app version changed, the return value holds the new AppVersion.
	 * Otherwise null is returned.
	 * 
	 * @param context
	 *            :Activity or application context
	 * @return JSONObject :a JSONObject of device information
	 */
	public static JSONObject getDeviceInfo(Context context) {
		// Stays null, and is returned as null, when the stored version matches the current build
		// or a JSON write fails.
		JSONObject responseData = null;
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// A stored 0 means no version has been recorded yet, which is treated as a first
			// install.
			int oldVersion = prefs.getInt("last_app_version_installed", 0);
			int currVersion = Utils.getBuildVersion(context);

			if ((oldVersion == 0) || (oldVersion != currVersion)) {
				responseData = new JSONObject();
				if (oldVersion == 0) {
					// The first-run report leaves out the phone number; getFullDeviceInfo is the
					// path that includes it.
					populateDeviceInfoJson(context, responseData, false);
				} else if (oldVersion != currVersion) {
					responseData.put("updatedToAppVersion", currVersion);
				}
				// Recording the current version makes later calls on the same build return null;
				// commit writes synchronously before returning.
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
				editor.putInt("last_app_version_installed", currVersion);
				editor.commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			responseData = null;
		}
		return responseData;
	}

	/**
	 * Keys are written in a fixed order; if a put fails, the keys after it are skipped but those
	 * before it remain in responseData.
	 */
	public static void populateDeviceInfoJson(Context context, JSONObject responseData, boolean includePhoneNumber) {
		try {
			responseData.put("buildType", buildType(context));
			responseData.put("IMEI", IMEI(context));
			responseData.put("IMSI", IMSI(context));
			if (includePhoneNumber) {
				responseData.put("phoneNumber", phoneNumber(context));
			}
			responseData.put("brand", brand(context));
			responseData.put("type", type(context));
			responseData.put("country", country(context));
			responseData.put("model", model(context));
			responseData.put("resolution", resolution(context));
			responseData.put("OS", OS());
			responseData.put("operator", operator(context));
			responseData.put("OSVersion", OSVersion());
			responseData.put("networkType", networkType(context));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void populateDeviceIdJson(Context context, JSONObject responseData) {
		try {
			String pushProvider = pushProvider(context);
			String pushProID = pushDeviceID(context);

			// Both push fields are written together or not at all: a missing or empty provider or
			// device ID drops the pair, while OS is always added.
			if (pushProvider != null && pushProvider.length() > 0 && pushProID != null && pushProID.length() > 0) {
				responseData.put("pushProvider", pushProvider);
				responseData.put("pushDeviceID", pushProID);
			}

			responseData.put("OS", OS());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Create full device info with phone number
	public static JSONObject getFullDeviceInfo(Context context) {
		// Unlike getDeviceInfo, this builds a report on every call, with no version check and with
		// the phone number included.
		JSONObject responseData = new JSONObject();
		DeviceInfo.populateDeviceInfoJson(context, responseData, true);
		return responseData;
	}

	public static JSONObject getDeviceIdInfo(Context context) {
		JSONObject responseData = new JSONObject();
		DeviceInfo.populateDeviceIdJson(context, responseData);
		return responseData;
	}

	public static String buildType(Context context) {
		// An unset or empty platform_name config value yields "generic".
		String platformName = Settings.getAppConfigValue(context, "platform_name");
		if(TextUtils.isEmpty(platformName)) {
			return "generic";
		}
		return platformName;
	}

	/**
	 * IMEI:international mobile equipment ID
	 * 
	 * @return String identifies a string of device IMEI
	 */
	public static String IMEI(Context context) {
		// IMEI, IMSI, phone number and operator each return an empty string when no telephony
		// service is available; otherwise they return whatever TelephonyManager reports, which may
		// be null.
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return manager != null ? manager.getDeviceId() : "";
	}

	/**
	 * IMSI:international mobile subscriber identity
	 * 
	 * @return String identifies a string of device IMSI
	 */
	public static String IMSI(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return manager != null?manager.getSubscriberId():"";
	}

	/**
	 * @return String identifies a string of device phone number
	 */
	public static String phoneNumber(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return manager != null?manager.getLine1Number():"";
	}

	/**
	 * BRAND It is product brand name in terms of device. Nothing to do with
	 * mobile network carrier
	 * 
	 * @return String identifies a string of device brand
	 */
	public static String brand(Context context) {
		return android.os.Build.BRAND;
	}

	public static String type(Context context) {
		// Classifies by the orientation Utils reports: landscape gives "Tablet" and anything else
		// gives "Mobile".
		return (Utils.getOrientation(context) == Utils.ORIENTATION_LANDSCAPE) ? "Tablet" : "Mobile";
	}

	public static String country(Context context) {

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		// Prefers the network's country code and falls back to the country of the configured
		// locale when telephony is missing or reports null or an empty string.
		if (tm != null && tm.getNetworkCountryIso() != null && !tm.getNetworkCountryIso().equals("")) {
			return tm.getNetworkCountryIso();
		}

		return context.getResources().getConfiguration().locale.getCountry();
	}

	/*
	 * DeviceName corresponds to device model
	 */
	public static String model(Context context) {
		return android.os.Build.MODEL;
	}

	public static String resolution(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		// Reports pixel size as width by height, so a display 1080 wide and 1920 high gives
		// "1080x1920".
		return String.valueOf(width) + "x" + String.valueOf(height);
	}

	public static String OS() {
		return "android";
	}

	public static String operator(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return manager != null?manager.getNetworkOperatorName():"";
	}

	public static String OSVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	public static String networkType(Context context) {
		String networkType = null;
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// With no telephony service netType is 0, which the switch maps to "Unknown"; any code not
		// listed leaves the result null.
		int netType = manager != null?manager.getNetworkType():0;
		switch (netType) {
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			networkType = "Unknown";
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			networkType = "GPRS";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			networkType = "EDGE";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			networkType = "UMTS";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			networkType = "CDMA";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			networkType = "EVDO rev. 0";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			networkType = "EVDO rev. A";
			break;
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			networkType = "1xRTT";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			networkType = "HSDPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			networkType = "HSUPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			networkType = "HSPA";
			break;
		case TelephonyManager.NETWORK_TYPE_IDEN:
			networkType = "iDen";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			networkType = "EVDO rev. B";
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
			networkType = "LTE";
			break;
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			networkType = "eHRPD";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			networkType = "HSPA+";
			break;
		}
		return networkType;
	}

	public static String pushProvider(Context context) {
		return Settings.getPushProvider(context);
	}

	public static String pushDeviceID(Context context) {

		return Settings.getPushNotificationID(context);
	}

	static class DeviceInfoUtils {

	}

}
