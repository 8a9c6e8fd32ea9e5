/*
 * Shows a notification for a stored alarm each time it is started with an alarm id, and cancels
 * the alarm trigger when that alarm no longer exists. Title and text come from AlarmAPI's JSON of
 * all alarms, keyed by id. The start intent must carry the alarmId and requestCode extras, which
 * identify both the alarm and the PendingIntent it was scheduled with. Every start that carries an
 * intent ends by calling stopSelf for that start id.
 */
package com.allatra.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.allatra.R;
import com.allatra.StartUpActivity;
import com.allatra.platformapi.AlarmAPI;

import org.json.JSONObject;

public class NotifyService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("Testing", "%@%@==> Service got created");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		// The system can deliver a null intent when it restarts the service, leaving no alarm id
		// to act on.
		if(intent == null) {
			Log.d("Testing", "onStart received null intent");
			return;
		}
		String id = intent.getStringExtra("alarmId");
		// A missing extra gives 0, which then selects the PendingIntent with request code 0 when
		// cancelling.
		int requestCode = intent.getIntExtra("requestCode", 0);
		Log.d("Testing", "%@%@==> Service got started " + id + " ReqCode: " + requestCode);
		
		AlarmAPI alarmAPI = new AlarmAPI(this, new Handler());
		JSONObject alarmsJSON = alarmAPI.getAllAlarmsJSON();
		if(alarmsJSON.has(id)) {
			JSONObject alarmData = alarmsJSON.optJSONObject(id);
			String title = alarmData.optString("title");
			String text = alarmData.optString("text");
			Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION); 
			
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			
			Intent mainIntent = new Intent(getApplicationContext(),StartUpActivity.class);
			// Tapping the notification or its action opens StartUpActivity.
			PendingIntent pIntent = PendingIntent.getActivity(this, 0, mainIntent, 0);
			Notification notification  = new Notification.Builder(this)
									.setAutoCancel(true)
									.setContentTitle(title)
									.setContentText(text)
									.setSmallIcon(R.drawable.icon)
									.setContentIntent(pIntent)
									.setSound(sound)
									.addAction(0, "Launch Allatra", pIntent)
									.build();
			// The fixed id 1 means a newer alarm notification replaces one still showing.
			notificationManager.notify(1, notification);
			
		} else {
			// The alarm no longer exists, so stop it from firing again
			Intent notifyIntent = new Intent(this, NotifyService.class);
			// Rebuilt with the same class and request code so it matches the scheduled
			// PendingIntent; extras are not compared when matching, so none are needed.
			PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, notifyIntent, 0);
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			
		}
		// stopSelf(startId) stops the service only if no later start has arrived since this one.
		stopSelf(startId);
	}
}
