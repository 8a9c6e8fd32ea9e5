/*
 * Keeps a per-user list of alarms as JSON in SharedPreferences and schedules each enabled alarm
 * through AlarmManager so that NotifyService is started when it fires. Callers pass JSON strings
 * to the public methods, which read or modify the stored list and post the updated list back
 * through the Handler, tagged with the caller's "callback" value. Every scheduled PendingIntent
 * has a request code taken from a second stored map of alarm id to base request code. Cancelling
 * needs that same code, so a base code must stay stored for as long as its alarm is scheduled.
 */
package com.allatra.platformapi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.allatra.R;
import com.allatra.service.NotifyService;

import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmAPI
{
	public static final String TAG = AlarmAPI.class.getSimpleName();

	/**
	 * SharedPreferences file that holds both the alarm list and the request code map, each under a
	 * key prefixed by the current user id.
	 */
	private static final String ALARMS_PREF_NAME = "alarms_preferences";
	private static final String ALARMS_PREF_LIST_KEY = "alarmList";
	/**
	 * Key of the map from alarm id to base request code, such as {"1": 1, "2": 8}.
	 */
	private static final String ALARMS_PREF_REQUEST_CODES_KEY = "alarmBaseRequestCodes";
	/**
	 * Lowest base code ever handed out; getAlarmBaseRequestCode returns 0 for an unknown id, which
	 * fails the check against this value, so nothing is cancelled.
	 */
	private static final int MIN_REQUEST_CODE = 1;
	
	/**
	 * Receives one message per finished public call, with a what code from JavaBridge and a JSON
	 * object holding "callback" and "result".
	 */
	private Handler mHandler;
	private Context mContext;

	public AlarmAPI(Context context, Handler handler)
	{
		mHandler = handler;
		mContext = context;
	}
	
	
	/**
	 * @param jsonStr
	 * {
	 * "callback": id,
	 * "id": 2,
	 * "name": "TestAlarm",
	 * "weekDays": [1, 3],
	 * "day": 7,
	 * "month": 7,
	 * "year": 1977,
	 * "hour": 22,
	 * "minute": 15,
	 * "enabled": 1 // 1 - enabled; 0 - disabled
	 * }
	 */
	public void createAlarm(String jsonStr)
	{
		try
		{
			// The whole method runs inside one try, so a parse error or a missing "callback" only
			// prints a stack trace and no message is posted; in the missing "callback" case the
			// list has already been saved.
			Log.d(TAG, "%@%@==> createAlarm " + jsonStr);

			JSONObject json = new JSONObject(jsonStr);
			String id = json.optString("id");
			int enabled = json.optInt("enabled");
			
			// Any value other than 1, including a missing key, leaves the alarm stored but not
			// scheduled.
			boolean alarmEnabled = enabled == 1;
			
			SharedPreferences pref = mContext.getSharedPreferences(ALARMS_PREF_NAME, Context.MODE_PRIVATE);
			String alarmsKey = getUserDependentLocalPrefsKey(ALARMS_PREF_LIST_KEY);
			// Read before the cancel below because cancelAlarmIfExists looks up the old entry in
			// this object to learn its weekdays and enabled flag.
			JSONObject alarmsJSON = getAllAlarmsJSON();

			// Inactivate the alarm's earlier version, so a changed alarm is not set twice
			cancelAlarmIfExists(id, alarmsJSON, true);

			// Create new alarm
			JSONObject alarmJSON = new JSONObject(jsonStr);
			// The callback value belongs to one call only, so it is kept out of the stored alarm.
			alarmJSON.remove("callback");

			// Insert new alarm information into list of all alarms
			alarmsJSON.put(id, alarmJSON);
			
			// Save alarms list into Shared Preferences
			String alarms = alarmsJSON.toString();
			Editor edit = pref.edit();
			edit.putString(alarmsKey, alarms);
			edit.commit();
			
			// Activation happens after the save and generates a fresh base code, because the
			// cancel above removed the old one from the code map.
			if (alarmEnabled)
				activateAlarm(json);
			
			JSONObject jsonToReturn = new JSONObject();
			jsonToReturn.put("callback", json.getString("callback"));
			jsonToReturn.put("result", alarmsJSON);
			
			// The result holds the whole list of alarms, not only the new one.
			mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.ALARM_CREATION_FINISHED_CALLBACK, jsonToReturn));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * @param jsonStr
	 * {
	 * "callback": id,
	 * "id": 2
	 * }
	 */
	public void removeAlarm(String jsonStr)
	{
		try
		{
			Log.d(TAG, "%@%@==> removeAlarm " + jsonStr);
			JSONObject json = new JSONObject(jsonStr);
			// A missing "id" gives an empty string, which matches no stored alarm, so nothing is
			// cancelled and the list is saved unchanged.
			String id = json.optString("id");

			
			SharedPreferences pref = mContext.getSharedPreferences(ALARMS_PREF_NAME, Context.MODE_PRIVATE);
			Editor edit = pref.edit();
			String alarmsKey = getUserDependentLocalPrefsKey(ALARMS_PREF_LIST_KEY);
			// The stored entry must still be present here for the cancel to find its weekdays, so
			// removal from the list happens only after the cancel.
			JSONObject alarmsJSON = getAllAlarmsJSON();
			
			// Inactivate deleting alarm
			cancelAlarmIfExists(id, alarmsJSON, true);
			
			// Remove alarm information from list of all alarms
			alarmsJSON.remove(id);
			
			// Save alarms list into Shared Preferences
			String alarms = alarmsJSON.toString();
			edit.putString(alarmsKey, alarms);
			edit.commit();
			
			JSONObject jsonToReturn = new JSONObject();
			jsonToReturn.put("callback", json.getString("callback"));
			jsonToReturn.put("result", alarmsJSON);
			
			mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.ALARM_REMOVE_FINISHED_CALLBACK, jsonToReturn));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * @param jsonStr
	 * {
	 * "callback": id
	 * }
	 */
	public void removeAllAlarms(String jsonStr)
	{
		try
		{
			Log.d(TAG, "%@%@==> removeAllAlarms " + jsonStr);
			JSONObject json = new JSONObject(jsonStr);

			
			SharedPreferences pref = mContext.getSharedPreferences(ALARMS_PREF_NAME, Context.MODE_PRIVATE);
			String alarmsKey = getUserDependentLocalPrefsKey(ALARMS_PREF_LIST_KEY);
			// This key is cleared below together with the list, which is why the loop passes false
			// and does not update the code map once per alarm.
			String allRequestCodesKey = getUserDependentLocalPrefsKey(ALARMS_PREF_REQUEST_CODES_KEY);
			
        	String alarmsString = pref.getString(alarmsKey, "{}");
			JSONObject alarmsJSON = new JSONObject(alarmsString);
			
			Iterator<?> keys = alarmsJSON.keys();
	        String id;
	        while( keys.hasNext() ) 
	        {
	            id = (String)keys.next();
	            // Only object values describe alarms; other values in the stored object are
	            // skipped.
	            if (alarmsJSON.get(id) instanceof JSONObject)
	            {
	            	// Inactivate deleting alarm
	    			cancelAlarmIfExists(id, alarmsJSON, false);
	            }
	        }
			
			Editor edit = pref.edit();
			// Both maps are reset to an empty object rather than removed, so later reads parse
			// "{}" just as they do when nothing was stored yet.
			edit.putString(alarmsKey, "{}");
			edit.putString(allRequestCodesKey, "{}");
			edit.commit();
			
			JSONObject jsonToReturn = new JSONObject();
			jsonToReturn.put("callback", json.getString("callback"));
			jsonToReturn.put("result", new JSONObject());
			
			mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.ALARM_REMOVE_ALL_FINISHED_CALLBACK, jsonToReturn));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * @param jsonStr
	 * {
	 * "callback": id
	 * }
	 */
	public void getAllAlarms(String jsonStr)
	{
		try
		{
			Log.d(TAG, "%@%@==> getAllAlarms " + jsonStr);
			
			JSONObject json = new JSONObject(jsonStr);
			
			JSONObject alarmsJSON = getAllAlarmsJSON();
			
			JSONObject jsonToReturn = new JSONObject();
			jsonToReturn.put("callback", json.getString("callback"));
			jsonToReturn.put("result", alarmsJSON);
			
			Log.d(TAG, "%@%@==> getAllAlarms result " + alarmsJSON);
			
			mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.ALARM_GET_ALL_CALLBACK, jsonToReturn));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Schedules again every enabled stored alarm without cancelling first; each activation stores
	 * a new base code for the id, replacing the previous entry.
	 */
	public void resetAllAlarms()
	{
		try
		{
			JSONObject alarmsJSON = getAllAlarmsJSON();
			Iterator<?> keys = alarmsJSON.keys();
	        String id;
	        while( keys.hasNext() ) 
	        {
	            id = (String)keys.next();
	            if (alarmsJSON.get(id) instanceof JSONObject)
	            {
	            	JSONObject alarmInfo = (JSONObject)alarmsJSON.get(id);
	            	// A copy is taken so that the id can be added without changing the object held
	            	// in the list.
	            	JSONObject alarmInfoCopy = new JSONObject(alarmInfo.toString());
	            	// The list key is used as the id, because activateAlarm reads "id" from the
	            	// alarm object to build its request codes and intent extras.
	            	alarmInfoCopy.put("id", id);

	            	boolean alarmEnabled = alarmInfo.optInt("enabled") == 1;
	            	
	            	if (alarmEnabled)
	            		activateAlarm(alarmInfoCopy);
	            }
	        }
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns null if the stored string cannot be parsed; callers then fail on first use and end
	 * up in their own catch blocks.
	 */
	public JSONObject getAllAlarmsJSON()
	{
		JSONObject alarmsJSON = null;
		
		try
		{
			SharedPreferences pref = mContext.getSharedPreferences(ALARMS_PREF_NAME, Context.MODE_PRIVATE);
			
			String alarmsKey = getUserDependentLocalPrefsKey(ALARMS_PREF_LIST_KEY);
			
			// The key depends on the user id, so each user sees only their own alarms, e.g. user
			// "42" reads "42_alarmList".
			String alarmsList = pref.getString(alarmsKey, "{}");
			alarmsJSON = new JSONObject(alarmsList);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return alarmsJSON;
	}
	
	/**
	 Creates PendingIntent for specified ID and request code
	 */
	private PendingIntent getAlarmIntent(String id, int requestCode)
	{
		// NotifyService learns which alarm fired from the "alarmId" and "requestCode" extras.
		Intent alarmIntent = new Intent(mContext, NotifyService.class);
		alarmIntent.putExtra("alarmId", id);
		alarmIntent.putExtra("requestCode", requestCode);
		
		// PendingIntent matching ignores extras, so the request code alone tells alarms of
		// different ids and weekdays apart.
		return PendingIntent.getService(mContext, requestCode, alarmIntent, 0);
	}
	
	private void activateAlarm(JSONObject alarmInfo)
	{
		try
		{
			// An alarm with weekdays repeats weekly on each listed day; without them it fires once
			// on the given date or, if no full date is given, today.
			JSONArray weekDays = alarmInfo.optJSONArray("weekDays");
			int hour = alarmInfo.optInt("hour");
			int minute = alarmInfo.optInt("minute");
			String id = alarmInfo.optString("id");

			AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

			// Request codes are used to overlap with previously defined and show updated (not duplicated alarms)
			int baseRequestCode = generateAlarmBaseRequestCode(id);
			
			if (weekDays == null || weekDays.length() == 0)
			{
				int day = alarmInfo.optInt("day");
				int month = alarmInfo.optInt("month");
				int year = alarmInfo.optInt("year");
				
				Calendar specificDate = Calendar.getInstance();
				
				// The date is applied only when day, month and year are all positive; otherwise
				// the calendar keeps today's date and only the time below is changed.
				if (day > 0 && month > 0 && year > 0)
				{
					specificDate.set(Calendar.DAY_OF_MONTH, day);
					// Calendar months start at 0, so a stored month 7 becomes 6, July.
					specificDate.set(Calendar.MONTH, month-1);
					specificDate.set(Calendar.YEAR, year);
				}

				specificDate.set(Calendar.HOUR_OF_DAY, hour);
				specificDate.set(Calendar.MINUTE, minute);
				specificDate.set(Calendar.SECOND, 0);
				specificDate.set(Calendar.MILLISECOND, 0);
				
				PendingIntent pendingIntent = getAlarmIntent(id, baseRequestCode);
				
				// The one-time alarm uses the base code itself, which is the code
				// cancelAlarmIfExists cancels when weekDays is empty.
				alarmManager.set(AlarmManager.RTC_WAKEUP, specificDate.getTimeInMillis(), pendingIntent);
			}
			else
			{
				// Each weekday gets its own request code: base request code plus day index
				for (int i=0; i<weekDays.length(); i++)
				{
					String day = weekDays.getString(i);
					int dayNumber = Integer.parseInt(day);
					// Stored weekdays run Monday = 1 to Sunday = 7, while Calendar runs Sunday = 1
					// to Saturday = 7, so one is added and 7 wraps to 1; for example stored 7
					// becomes Calendar 1, Sunday.
					int nextDayNumber = dayNumber + 1;
					if (nextDayNumber > 7)
						nextDayNumber = 1;
					
					// Built from the stored day number, not the Calendar one, and
					// cancelAlarmIfExists uses the same sum; with base 8 and day 3 the code is 11.
					int requestCode = baseRequestCode + dayNumber;
					
		            Calendar now = Calendar.getInstance();
		            Calendar alarmStartTime = Calendar.getInstance();
		            alarmStartTime.setTimeInMillis(System.currentTimeMillis());
		            // Setting the day of week moves the date within the current week, which can
		            // land in the past.
		            alarmStartTime.set(Calendar.DAY_OF_WEEK, nextDayNumber);
		            alarmStartTime.set(Calendar.HOUR_OF_DAY, hour);
		            alarmStartTime.set(Calendar.MINUTE, minute);
		            alarmStartTime.set(Calendar.SECOND, 0);
		            alarmStartTime.set(Calendar.MILLISECOND, 0);

		            // Example: on a Friday at 10:00, a Monday 09:00 alarm first lands on this
		            // week's Monday, which is before now, so it moves one week ahead to next
		            // Monday.
		            if(alarmStartTime.before(now))
		            	alarmStartTime.add(Calendar.DATE, 7);

		            if (alarmStartTime.getTimeInMillis() < now.getTimeInMillis())
		            	Log.d(TAG, "%@%@==> Wrong time for alarm: " + alarmStartTime.toString() + "---- Now is" + now.toString());
					
					PendingIntent pendingIntent = getAlarmIntent(id, requestCode);
					
					// The repeat interval is seven days, so each weekday has its own weekly alarm.
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmStartTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, pendingIntent);
					Log.d(TAG, "%@%@==> setRepeating RecCode: " + requestCode + "; Calendar = " + alarmStartTime.toString());
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 Cancels PendingIntent for specified request code
	 */
	private void cancelAlarmIntent(int requestCode)
	{
		// Extras are left out because they play no part in matching, so the intent still matches
		// the one built by getAlarmIntent for the same request code.
		Intent alarmIntent = new Intent(mContext, NotifyService.class);
		PendingIntent pendingIntent = PendingIntent.getService(mContext, requestCode, alarmIntent, 0);
        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
	}
	
	private void cancelAlarmIfExists(String id, JSONObject alarmsJSON, boolean removeRequestCode)
	{
		try
		{
			// Find the alarm to cancel
			JSONObject alarmToDelete = alarmsJSON.optJSONObject(id);
			// If the id is not in the list, alarmToDelete is null, the call throws, and the catch
			// below ends the method with nothing cancelled.
			boolean alarmEnabled = alarmToDelete.optInt("enabled") == 1;
			
			JSONArray weekDays = alarmToDelete.optJSONArray("weekDays");

			int baseRequestCode = getAlarmBaseRequestCode(id);
			// Disabled alarms were never scheduled, so only enabled ones with a stored base code
			// are cancelled.
			if (alarmEnabled && baseRequestCode >= MIN_REQUEST_CODE)
			{
				if (weekDays != null && weekDays.length() > 0)
				{
					// Cancel the alarm of each weekday
					for (int i=0; i<weekDays.length(); i++)
					{
						// The request codes are rebuilt exactly as activateAlarm builds them: base
						// code plus stored day number.
						String day = weekDays.getString(i);
						int dayIndex = Integer.parseInt(day);
						int requestCode = baseRequestCode + dayIndex;
						
						cancelAlarmIntent(requestCode);
					}
				}
				else
				{
					cancelAlarmIntent(baseRequestCode);
				}
				
				// createAlarm and removeAlarm pass true so the id drops out of the code map;
				// removeAllAlarms clears the whole map itself.
				if (removeRequestCode)
				{
					JSONObject allRequestCodesJSON = getAlarmRequestCodesJSON();
					
					// Remove alarm information from requestCodesList
					if (allRequestCodesJSON.has(id))
					{
						allRequestCodesJSON.remove(id);
						SharedPreferences pref = mContext.getSharedPreferences(ALARMS_PREF_NAME, Context.MODE_PRIVATE);
						Editor edit = pref.edit();
						String allRequestCodesKey = getUserDependentLocalPrefsKey(ALARMS_PREF_REQUEST_CODES_KEY);
						edit.putString(allRequestCodesKey, allRequestCodesJSON.toString());
						edit.commit();
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private String getUserDependentLocalPrefsKey(String preferenceName)
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Without a stored user id, "0" is used, so such alarms go under keys such as
		// "0_alarmList".
		String userid = sharedPref.getString(mContext.getString(R.string.userid_key), "0");
		
		return userid + "_" + preferenceName;
	}
	
	/**
	 * @return {"1": 1, "2": 8, "5": 15, ...}
	 */
	private JSONObject getAlarmRequestCodesJSON()
	{
		// Stays null if the stored string cannot be parsed, as in getAllAlarmsJSON.
		JSONObject requestCodesJSON = null;

		try
		{
			SharedPreferences pref = mContext.getSharedPreferences(ALARMS_PREF_NAME, Context.MODE_PRIVATE);
			
			String requestCodesKey = getUserDependentLocalPrefsKey(ALARMS_PREF_REQUEST_CODES_KEY);
			
			String requestCodesList = pref.getString(requestCodesKey, "{}");
			requestCodesJSON = new JSONObject(requestCodesList);
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		
		return requestCodesJSON;
	}

	/**
	 * Generates new base request code: the highest stored base request code plus 7, or MIN_REQUEST_CODE if none
	 *  is stored. Base request code will be added to the day number as index. Saves map of id:baseRequestCode into Shared Preferences.
	 * @param id alarm id
	 * @return new base request code for the specified id
	 */
	private int generateAlarmBaseRequestCode(String id)
	{
		// Example: with stored codes {"1": 1, "2": 8} the highest is 8, so the new id gets 15;
		// with an empty map no code is found and the result stays 1.
		int result = MIN_REQUEST_CODE;
		
		try
		{
			JSONObject requestCodesJSON = getAlarmRequestCodesJSON();
			
			SharedPreferences pref = mContext.getSharedPreferences(ALARMS_PREF_NAME, Context.MODE_PRIVATE);
			
			String requestCodesKey = getUserDependentLocalPrefsKey(ALARMS_PREF_REQUEST_CODES_KEY);
			
			boolean highestBaseRequestCodeExists = false;
			
			Iterator<?> keys = requestCodesJSON.keys();
			while( keys.hasNext() )
			{
			    String currentId = (String)keys.next();
	            // Only Integer values count; a code stored in another type is ignored when
	            // searching for the highest.
	            if (requestCodesJSON.get(currentId) instanceof Integer)
	            {
	            	int currentBaseRequestCode = (Integer) requestCodesJSON.get(currentId);
	            	// The comparison includes equality, so a single stored code of 1 still counts
	            	// as found and the next code becomes 8.
	            	if (currentBaseRequestCode >= result)
	            	{
	            		highestBaseRequestCodeExists = true;
	            		result = currentBaseRequestCode;
	            	}
	            }
			}
			
			// Set result as the next base request code, past the weekday codes (base + 1..7) of the highest
			if (highestBaseRequestCodeExists)
				result += 7;
			
			// Storing the new code under this id replaces any code the id already had.
			requestCodesJSON.put(id, result);
			
			Editor edit = pref.edit();
			edit.putString(requestCodesKey, requestCodesJSON.toString());
			edit.commit();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return result;
	}

	private int getAlarmBaseRequestCode(String id)
	{
		int result = 0;
		
		try
		{
			JSONObject requestCodesJSON = getAlarmRequestCodesJSON();
			
			// Returns 0 when the id has no stored Integer code, which callers treat as not
			// scheduled.
			if (requestCodesJSON.has(id) && requestCodesJSON.get(id) instanceof Integer)
            	result = requestCodesJSON.optInt(id);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return result;
	}
}
