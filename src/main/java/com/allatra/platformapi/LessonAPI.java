/*
 * Handles the page's runURL request by opening a page in a new WIGActivity. The url and
 * destroyCallback travel as the PlayURL and destroyCallback extras, with destroyCallback -1 when
 * absent. The activity is started for result under REQUEST_CODE_RUN_URL. A request without url
 * throws, is only logged, and opens nothing.
 */
package com.allatra.platformapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.allatra.WIGActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LessonAPI {

	private Handler mHandler;
	private Context mContext;

	public LessonAPI(Context context, Handler handler) {
		this.mHandler = handler;
		this.mContext = context;
	}

	/**
	 * Opens the lesson page ("url", absolute or relative to the API host) in a new WIGActivity.
	 * When it closes, WIGActivity.onActivityResult sends "destroyCallback" to the page.
	 */
	public void runURL(String jsonString) {
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			Intent intent = new Intent(mContext, WIGActivity.class);
			intent.putExtra("PlayURL", jsonObject.getString("url"));
			intent.putExtra("destroyCallback", jsonObject.optInt("destroyCallback", -1));
			((Activity) mContext).startActivityForResult(intent, WIGActivity.REQUEST_CODE_RUN_URL);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
