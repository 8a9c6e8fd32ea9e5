/*
 * Holds the bridge's push-notification listeners and sends events to them through the shared
 * Handler. Callers register numeric callback ids in the arrive and open lists, or a single
 * id-received callback. Each fire method posts one message per registered id, carrying the event
 * data. An arriving notification is also appended to a per-user list in the default preferences. A
 * device id that arrives before any id callback is registered is kept in a private preference file
 * and replayed when one registers.
 */
package com.allatra.platformapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.allatra.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class NotificationAPI {

	public static final String TAG = NotificationAPI.class.getSimpleName();
	
	private Context mContext;
	private Handler mHandler;
	/**
	 * The lists allow duplicates, so an id registered twice gets each event twice.
	 */
	private ArrayList<Integer> arriveListeners = null;
	private ArrayList<Integer> openListeners = null;
	/**
	 * -1 means none is registered; fireNotificationIdReceive treats any value of 0 or below as
	 * unregistered.
	 */
	private int idReceivedCallback = -1;

	public NotificationAPI(Context context, Handler handler) {
		this.mHandler = handler;
		this.mContext = context;
		this.arriveListeners = new ArrayList<Integer>();
		this.openListeners = new ArrayList<Integer>();
	}

	/**
	 * 
	 * Register a event dispatcher for id received events
	 * 
	 * 
	 * @param jsonString
	 *            {"callback": value}
	 */
	public void setOnNotificationIdReceiveListener(String jsonString) {
		try {
			JSONObject requestJSON = new JSONObject(jsonString);
			// optInt gives 0 when "callback" is missing. 0 counts as unregistered, so a replay
			// would just save the data again.
			idReceivedCallback = requestJSON.optInt("callback");
			Log.d(TAG, "set id received callback: " + idReceivedCallback);
			
			// check if the id already received before
			SharedPreferences preferences = mContext
					.getSharedPreferences(TAG, 0);
			String data = preferences.getString("PushDeviceInfo", "");
			// The stored info is not removed after the replay, so every later registration with a
			// positive id receives it again.
			if (data != null && data.length() > 0){
				JSONObject info = new JSONObject(data);
				this.fireNotificationIdReceive(info);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Register a event dispatcher for notification message arrive events
	 * 
	 * jsonString: { "callback": function(data){ data. title .message ..}}
	 * 
	 * @return callbackID
	 */
	public int setOnNotificationArriveListener(String jsonString) {
		int callbackId = 0;
		try {
			JSONObject requestJSON = new JSONObject(jsonString);
			// A missing callback adds and returns id 0.
			int id = requestJSON.optInt("callback");
			callbackId = id;
			Log.d(TAG, "added callback: " + id);
			arriveListeners.add(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return callbackId;
	}

	/**
	 * Register a event dispatcher for notification open events
	 * 
	 * @return callbackID
	 */
	public int setOnNotificationOpenListener(String jsonString) {
		int callbackId = 0;
		try {
			JSONObject requestJSON = new JSONObject(jsonString);
			int id = requestJSON.optInt("callback");
			callbackId = id;
			openListeners.add(id);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return callbackId;
	}

	/**
	 * Remove an event dispatcher
	 * 
	 * @param jsonString
	 *            {"callbackId": value}
	 */
	public void removeNotificationArriveListener(String jsonString) {
		try {
			JSONObject requestJSON = new JSONObject(jsonString);
			int id = requestJSON.optInt("callbackId");
			// Integer.valueOf forces remove(Object); with a plain int, ArrayList.remove would
			// treat the id as an index. Only the first matching entry is removed.
			arriveListeners.remove(Integer.valueOf(id));

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Remove an event dispatcher
	 * 
	 * @param jsonString
	 *            {"callbackId": value}
	 */
	public void removeNotificationOpenListener(String jsonString) {
		try {
			JSONObject requestJSON = new JSONObject(jsonString);
			int id = requestJSON.optInt("callbackId");
			openListeners.remove(Integer.valueOf(id));

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Fire notification arrival by callback
	 * 
	 * @param data
	 *            Data are same for all receiver
	 * 
	 */
	public void fireNotificationArrive(JSONObject data) {
		try {
			
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			// "0" is used when no user id is stored, so notifications are then kept under
			// "0_pushNotificationList".
			String userId = sharedPreferences.getString(
					mContext.getString(R.string.userid_key), "0");

			String key = userId + "_pushNotificationList";

			Log.d(TAG, "key: " + key);
			
			String messageList = sharedPreferences.getString(key, "");
			
			JSONObject map;
			int id = 0;
			// The list is a JSON object keyed by numeric strings, and each new entry gets one more
			// than the highest key. For example, keys "1", "2" and "5" give "6", and an empty list
			// gives "1". A non-numeric key makes parseInt throw, and the catch then skips both
			// storing and firing.
			if (messageList.length() > 0) {
				map = new JSONObject(messageList);
				Iterator<String> keys = map.keys();
				while (keys.hasNext()) {
					String sId = keys.next();
					int nId = Integer.parseInt(sId);
					if (nId > id) {
						id = nId;
					}
				}
			} else
				map = new JSONObject();

			id++;
			map.put("" + id, data);
			messageList = map.toString();
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(key, messageList);
			// Save changes
			editor.commit();

			// Listeners fire only after the list is committed, and each one gets its own message
			// with the same data object.
			for (int i = 0; i < arriveListeners.size(); i++) {

				int callback = arriveListeners.get(i);

				Log.d(TAG, "fire notitication arrive event for callbackId "
						+ callback);

				JSONObject eventObject = new JSONObject();
				eventObject.put("callback", callback);
				eventObject.put("data", data);
				mHandler.sendMessage(mHandler.obtainMessage(
						JavaBridge.NOTIFICATION_ARRIVE_CALLBACK, eventObject));
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Fire notification open event to all registered callback
	 * 
	 * @param data
	 */
	public void fireNotificationOpen(JSONObject data) {
		try {
			// Open events are not saved anywhere; with no listeners registered, the event is
			// simply dropped.
			for (int i = 0; i < openListeners.size(); i++) {

				int callback = openListeners.get(i);

				Log.d(TAG, "fire notitication open event for callbackId "
						+ callback);

				JSONObject eventObject = new JSONObject();
				eventObject.put("callback", callback);
				eventObject.put("data", data);

				mHandler.sendMessage(mHandler.obtainMessage(
						JavaBridge.NOTIFICATION_OPEN_CALLBACK, eventObject));
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Notify the callback about the id
	 * 
	 * @param data
	 */
	public void fireNotificationIdReceive(JSONObject data) {
		try {
			// Only positive ids are notified. The data is then not saved, so a later registration
			// won't replay it.
			if (idReceivedCallback > 0) {
				Log.d(TAG, "fire notitication id received event for callbackId "
						+ idReceivedCallback);

				JSONObject eventObject = new JSONObject();
				eventObject.put("callback", idReceivedCallback);
				eventObject.put("data", data);

				mHandler.sendMessage(mHandler.obtainMessage(
						JavaBridge.NOTIFICATION_ID_RECEIVE_CALLBACK, eventObject));
			} else {
				// save the id locally without notifying the callback
				SharedPreferences preferences = mContext
						.getSharedPreferences(TAG, 0);
				SharedPreferences.Editor editor = preferences.edit();
				// This overwrites any info saved earlier, so only the latest is replayed.
				editor.putString("PushDeviceInfo", data.toString());

				// Commit changes
				editor.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
