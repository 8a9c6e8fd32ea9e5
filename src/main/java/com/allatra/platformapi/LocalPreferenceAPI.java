/*
 * Exposes the app's default SharedPreferences to callers that pass JSON request strings. Each put
 * method parses a request, stages a value on the one shared editor and commits it. Each get method
 * reads a key and falls back to a fixed default. The typed reads come in pairs: a String overload
 * parses the request and calls the JSONObject overload, which getCollection also calls directly
 * for every requested key. Because every writer reuses mEdit, anything staged but not committed by
 * one call is written by the next commit. clear empties the whole default preference file, not
 * only keys written here.
 */
package com.allatra.platformapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.allatra.service.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalPreferenceAPI {
	private Context mContext;
	private SharedPreferences mSharedPreferences;
	/**
	 * Created once in the constructor and reused by every write, so pending, uncommitted changes
	 * live on this object between calls.
	 */
	private SharedPreferences.Editor mEdit;

	/**
	 * These defaults are returned both when a key is absent and when the request can't be parsed,
	 * so a stored "", 0 or false can't be told apart from a missing key.
	 */
	private static String DEFAULT_STRING = "";
	private static int DEFAULT_INT = 0;
	private static long DEFAULT_LONG = 0;
	private static boolean DEFAULT_BOOLEAN = false;

	public LocalPreferenceAPI(Context context) {
		mContext = context;
		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		mEdit = mSharedPreferences.edit();
	}

	/**
	 * Put collection of different values into the Preferences storage
	 * 
	 * JSON format of the parameter (jsonString) : [ {"key": "abd",
	 * "valueType":"string", "value":"abc"}, {"key": "xyz", "valueType":
	 * "integer", "value":123} ...]
	 * 
	 * @param jsonString
	 */
	public void putCollection(String jsonString) {
		try {
			// A string that isn't a JSON array throws here, so nothing is staged or committed.
			JSONArray requestJSON = new JSONArray(jsonString);
			for (int j = 0; j < requestJSON.length(); j++) {
				// A non-object element throws and jumps to the catch, skipping the commit; entries
				// staged earlier in the loop stay pending on mEdit until some later commit writes
				// them.
				JSONObject jsonObject = requestJSON.getJSONObject(j);
				String valueType = jsonObject.optString("valueType");
				String key = jsonObject.optString("key");
				// Entries with no key or no valueType are skipped, and unknown type names fall
				// through silently. For example, {"key":"a","valueType":"INTEGER","value":"7"}
				// matches case-insensitively, and optInt turns "7" into 7.
				if (valueType.length() > 0 && key.length() > 0) {
					if (valueType.equalsIgnoreCase("string")) {
						String value = jsonObject.optString("value");
						mEdit.putString(key, value);
					} else if (valueType.equalsIgnoreCase("integer")) {
						// optInt yields 0 when the value is missing or not numeric; optLong and
						// optBoolean likewise fall back to 0 and false.
						int value = jsonObject.optInt("value");
						mEdit.putInt(key, value);
					} else if (valueType.equalsIgnoreCase("long")) {
						long value = jsonObject.optLong("value");
						mEdit.putLong(key, value);
					} else if (valueType.equalsIgnoreCase("boolean")) {
						boolean value = jsonObject.optBoolean("value");
						mEdit.putBoolean(key, value);
					}
				}
			}
			// A single commit for the whole batch, so all valid entries are written together.
			mEdit.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Example input: [ {"key":"key1", "valueType":"integer"}, {"key":"key2",
	 * "valueType":"string"}]
	 * 
	 * Result: {"key1":5, "key2":"aaa"}
	 * 
	 * 
	 * @param jsonString
	 * @return the collected values, or null if the input is not a JSON array
	 */
	public JSONObject getCollection(String jsonString) {
		JSONObject res = null;
		try {
			JSONArray requestJSON = new JSONArray(jsonString);
			// res is created only after the array parses, so null means the whole input was bad; a
			// bad element midway returns the entries gathered so far.
			res = new JSONObject();
			for (int j = 0; j < requestJSON.length(); j++) {
				JSONObject jsonObject = requestJSON.getJSONObject(j);
				String valueType = jsonObject.optString("valueType");
				String key = jsonObject.optString("key");
				if (valueType.length() > 0 && key.length() > 0) {
					if (valueType.equalsIgnoreCase("string")) {
						// The whole request element is passed, but the getter reads only its
						// "key", so valueType alone decides which typed read runs. Reading a key
						// that was stored as another type makes SharedPreferences throw
						// ClassCastException, which is not caught here. A repeated key keeps the
						// last value read.
						res.put(key, getString(jsonObject));
					} else if (valueType.equalsIgnoreCase("integer")) {
						res.put(key, getInteger(jsonObject));
					} else if (valueType.equalsIgnoreCase("long")) {
						res.put(key, getLong(jsonObject));
					} else if (valueType.equalsIgnoreCase("boolean")) {
						res.put(key, getBoolean(jsonObject));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Put a single string value
	 * 
	 * JSON format of the parameter (jsonString) : { 'key': <key string>, 'value':
	 * <value to store> }
	 * 
	 * 
	 * @param jsonString
	 */
	public void putString(String jsonString) {
		try {
			JSONObject requestJSON = new JSONObject(jsonString);
			// Unlike putCollection, a missing key is not filtered out: optString gives "" and the
			// value is stored under the empty key.
			String key = requestJSON.optString("key");
			String value = requestJSON.optString("value");
			mEdit.putString(key, value);
			// The commit also writes any changes still pending on the shared editor from earlier
			// calls.
			mEdit.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Put a single Integer value
	 * 
	 * JSON format of the parameter (jsonString) : { 'key': <key string>, 'value':
	 * <value to store> }
	 * 
	 * 
	 * @param jsonString
	 */
	public void putInteger(String jsonString) {
		try {
			JSONObject requestJSON = new JSONObject(jsonString);
			String key = requestJSON.optString("key");
			int value = requestJSON.optInt("value");
			mEdit.putInt(key, value);
			mEdit.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Put a single Long value
	 * 
	 * JSON format of the parameter (jsonString) : { 'key': <key string>, 'value':
	 * <value to store> }
	 * 
	 * 
	 * @param jsonString
	 */
	public void putLong(String jsonString) {
		try {
			JSONObject requestJSON = new JSONObject(jsonString);
			String key = requestJSON.optString("key");
			long value = requestJSON.optLong("value");
			mEdit.putLong(key, value);
			mEdit.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Put a single Boolean value
	 * 
	 * JSON format of the parameter (jsonString) : { 'key': <key string>, 'value':
	 * <value to store> }
	 * 
	 * 
	 * @param jsonString
	 */
	public void putBoolean(String jsonString) {
		try {
			JSONObject requestJSON = new JSONObject(jsonString);
			String key = requestJSON.optString("key");
			boolean value = requestJSON.optBoolean("value");
			mEdit.putBoolean(key, value);
			mEdit.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Example json: { 'key': 'keyvalue1' } result: "xxxxxx"
	 * 
	 * @param json
	 */
	public String getString(JSONObject json) {
		String key = json.optString("key");
		return mSharedPreferences.getString(key, DEFAULT_STRING);
	}

	public String getString(String jsonString) {
		String result = DEFAULT_STRING;
		try {
			JSONObject requestJSON = new JSONObject(jsonString);
			// If parsing fails, result keeps DEFAULT_STRING.
			result = getString(requestJSON);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Example JSON: { 'key': 'keyvalue1' } result: 1234
	 * 
	 * @param json
	 */
	public int getInteger(JSONObject json) {
		String key = json.optString("key");
		return mSharedPreferences.getInt(key, DEFAULT_INT);
	}

	public int getInteger(String jsonString) {
		int result = DEFAULT_INT;
		try {
			JSONObject requestJSON = new JSONObject(jsonString);
			result = getInteger(requestJSON);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Example JSON: { 'key': 'keyvalue1' } result: 1234
	 * 
	 * @param json
	 */
	public long getLong(JSONObject json) {
		String key = json.optString("key");
		return mSharedPreferences.getLong(key, DEFAULT_LONG);
	}

	public long getLong(String jsonString) {
		long result = DEFAULT_LONG;
		try {
			JSONObject requestJSON = new JSONObject(jsonString);
			result = getLong(requestJSON);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Example input: { 'key': 'keyvalue1' } result: true/false
	 * 
	 * @param json
	 */
	public boolean getBoolean(JSONObject json) {
		String key = json.optString("key");
		// A stored value of another type makes getBoolean throw ClassCastException, and no caller
		// here catches it.
		return mSharedPreferences.getBoolean(key, DEFAULT_BOOLEAN);
	}

	public boolean getBoolean(String jsonString) {
		boolean result = DEFAULT_BOOLEAN;
		try {
			JSONObject requestJSON = new JSONObject(jsonString);
			result = getBoolean(requestJSON);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public String getAppConfigValue(String jsonString) {
		String key = "";
		try {
			JSONObject requestJSON = new JSONObject(jsonString);
			// When parsing fails, key stays "" and the lookup below is still made with it.
			key = requestJSON.optString("key");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The value comes from Settings, not from the preference file this class writes.
		return Settings.getAppConfigValue(mContext, key);
	}

	public void clear() {
		// clear followed by commit removes every key in the default preference file, including the
		// per-user notification lists that NotificationAPI stores there.
		mEdit.clear();
		mEdit.commit();
		Log.d("Allatra", "Local Preferences cleared");
	}

}
