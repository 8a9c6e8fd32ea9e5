/*
 * Serves WeChat share and login requests from the caller and sends the results back through a
 * handler. canShare and canLogin answer by network name. authorize and share record the caller's
 * callback id and then call WXHelper. When a result comes in, fireShareFinished or
 * fireAuthFinished adds the stored id to it under "callback" and posts it with a JavaBridge
 * message code. Each id then goes back to -1, so each request is answered at most once. A name
 * other than the WeChat ones gives false, or starts nothing.
 */
package com.allatra.platformapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.allatra.sns.wechat.WXHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SNSAPI {

    public static final String TAG = SNSAPI.class.getSimpleName();

    private Handler mHandler;
    private Context mContext;
    
    /**
     * -1 means no request is waiting; a missing "resultCallback" key gives 0, which still counts
     * as waiting.
     */
    private int shareCallback = -1;
    private int authCallback = -1;
    
    public SNSAPI(Context context, Handler handler) {
        mHandler = handler;
        mContext = context;
    }
    
    /**
     * The name match ignores case, and "wechat_moments" is accepted here but not in canLogin; a
     * missing "name" key gives false.
     */
    public boolean canShare(final JSONObject profiles) {
        boolean result = false;
    	try {
        	String network_name = profiles.getString("name");
        	if (network_name.equalsIgnoreCase("wechat") || network_name.equalsIgnoreCase("wechat_moments")) {
        	    result = WXHelper.canShare();

        	}
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
		return result;
    }
    
    public boolean canLogin(final JSONObject profiles) {
        boolean result = false;
        try {
            String network_name = profiles.getString("name");
            if (network_name.equalsIgnoreCase("wechat")) {
                result = WXHelper.canLogin();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    public void authorize(final JSONObject profiles) {
    	try {
    	    Log.d(TAG, "authorize");
            // The id is stored before the name check, so an unsupported network still leaves a
            // request waiting that no WeChat call will answer.
            authCallback = profiles.optInt("resultCallback");
			String network_name = profiles.getString("name");
			if (network_name.equalsIgnoreCase("wechat")) {
			    WXHelper.authorize(mContext);
			}
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * "name", "url", "message" and "image" are all required, and a missing one ends the call
     * before anything is shared; the image is Base64 without line breaks, decoded to a Bitmap, and
     * the final argument true selects moments.
     */
    public void share(final JSONObject profiles) {
    	try {
            shareCallback = profiles.optInt("resultCallback");
            String network_name = profiles.getString("name");
			String content_url = profiles.getString("url");
			String message = profiles.getString("message");
			String image = profiles.getString("image");
            byte[] imageBytes = Base64.decode(image, Base64.NO_WRAP);
            Bitmap imageBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            if (network_name.equalsIgnoreCase("wechat")){
                WXHelper.share(mContext, imageBitmap, message, content_url, false);
	        } else if (network_name.equalsIgnoreCase("wechat_moments")) {
	            WXHelper.share(mContext, imageBitmap, message, content_url, true);
            }
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Adds "callback" to the caller's own results object before posting it; the id is cleared even
     * if that put fails, so a second result for the same request is dropped.
     */
    public void fireShareFinished(JSONObject results) {
        if (shareCallback != -1) {
            try {
                results.put("callback", shareCallback);
                mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.SNS_SHARE_CALLBACK, results));
            } catch (JSONException e) {
                // ignore exception
            }
            shareCallback = -1;
        }
    }
    
    public void fireAuthFinished(JSONObject results) {
        Log.d(TAG, "authCallback: " + authCallback);
        if (authCallback != -1) {
            try {
                results.put("callback", authCallback);
                mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.SNS_AUTH_CALLBACK, results));
            } catch (JSONException e) {
                // ignore exception
            }
            authCallback = -1;
        }
    }

}
