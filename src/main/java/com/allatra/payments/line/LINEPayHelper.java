/*
 * Starts a NetworkTask for the given URL on the latest WIGActivity, with no flags or extra
 * arguments. request returns at once, and the listener is called later.
 */
package com.allatra.payments.line;

import com.allatra.WIGActivity;
import com.allatra.helper.Utils;
import com.allatra.service.NetworkTask;

// Asks the app's server for a LINE Pay payment request; the listener gets the JSON answer or the error.
public class LINEPayHelper {
	public static void request(String url, Utils.NetworkResultListener listener) {
		new NetworkTask(WIGActivity.getLastInstance(), url, NetworkTask.NO_FLAGS, null, null, listener, 0, null).execute();
	}
}
