/*
 * On BOOT_COMPLETED only, builds an AlarmAPI with no handler and calls resetAllAlarms; any other
 * broadcast reaching this receiver is ignored.
 */
package com.allatra.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.allatra.platformapi.AlarmAPI;

/** Alarms set in AlarmManager are lost at reboot: sets the stored ones again once the device has started. */
public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
			new AlarmAPI(context, null).resetAllAlarms();
	}
}
