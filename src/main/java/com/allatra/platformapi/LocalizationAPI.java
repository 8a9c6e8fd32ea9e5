/*
 * Answers language queries from the bridge. The asynchronous queries parse a request with a
 * numeric resultCallback and build a JSON reply carrying that id. They post the reply to the
 * shared Handler under a JavaBridge message code, so the caller must match replies by callback id.
 * getUserLanguage instead returns its value directly from Utils.
 */
package com.allatra.platformapi;

import android.content.Context;
import android.os.Handler;

import com.allatra.helper.Utils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalizationAPI {

	/**
	 * Provided by the owner; every reply posted here has a JavaBridge constant as its what and the
	 * reply JSON as its obj.
	 */
	private Handler mHandler = null;
	private Context mContext = null;

	public LocalizationAPI(Context context, Handler handler) {
		mHandler = handler;
		mContext = context;
	}

	/**
	 * Get current System language
	 * 
	 * input: {"resultCallback":<callback id>}
	 * 
	 * 5001 result: sysLang: "en_US"
	 * 
	 * @param jsonString
	 */
	public void getSystemLanguage(String jsonString) {
		try {
			JSONObject requestJSON = new JSONObject(jsonString);
			// optInt gives 0 when resultCallback is missing, and the reply is still sent, with
			// callback 0.
			int resultCallback = requestJSON.optInt("resultCallback");

			// Locale.toString joins language and country with an underscore, e.g. "en_US"; with no
			// country it is just the language, e.g. "en".
			String sysLang = Locale.getDefault().toString();

			JSONObject returnJson = new JSONObject();
			returnJson.put("callback", resultCallback);
			returnJson.put("sysLang", sysLang);

			// A JSONException while building the reply skips this post, so the caller gets no
			// answer at all.
			mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.LOCALIZATION_GET_SYSTEM_LANGUAGE_CALLBACK, returnJson));

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get language of current user this is set on server side language he
	 * selected in settings
	 * 
	 * This is just one of following information: System language: Current OS
	 * (Tizen®/Android) locale API 1 User Language: The id of the language user
	 * selected in their profile. API 2 Current Language: In case of the
	 * Application has various languages to support, this is the language
	 * currently being used, given the System Language or User Language API 3
	 * settings.
	 * 
	 * If the application has no interest in differentiation this it can use
	 * "Current Language" API 3. Chatting should use User language as it is to
	 * be shown on response on every device different device can have different
	 * System language, while user language is unchangable.
	 */
	public String getUserLanguage() {
		// Synchronous, unlike the other queries: the value is returned directly and no Handler
		// message is sent.
		return Utils.getUserLanguage(mContext);
	}

	/**
	 * role: check if language notifications are supported on this platform;
	 * always reports them as not supported
	 * 
	 * input: {"resultCallback":<callback id>}
	 * 
	 * 5002 result: "callback": <id resultCallback>, "supported" : false
	 * 
	 * @param jsonString
	 */
	public void isLanguageNotificationSupported(String jsonString) {
		try {
			JSONObject requestJSON = new JSONObject(jsonString);
			int resultCallback = requestJSON.optInt("resultCallback");

			// Fixed at false; the answer still goes through the Handler so callers use the same
			// asynchronous path.
			boolean supported = false;

			JSONObject returnJson = new JSONObject();
			returnJson.put("callback", resultCallback);
			returnJson.put("supported", supported);

			mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.LOCALIZATION_IS_LANGUAGE_NOTIFICATION_SUPPORTED_CALLBACK, returnJson));

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * role: register a language change callback
	 * 
	 * @param jsonString
	 */
	public void setOnLanguageChangeCallback(String jsonString) {
		try {
			JSONObject requestJSON = new JSONObject(jsonString);
			int languageChangeCallback = requestJSON
					.optInt("languageChangeCallback");
			// the callback is read but not used
		} catch (JSONException e) {
			// Malformed input is only logged.
			e.printStackTrace();
		}
	}
}
