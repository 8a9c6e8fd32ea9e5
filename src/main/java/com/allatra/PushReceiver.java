/*
 * Relays push-service events to the web page. onBind stores the registration id in Settings and
 * reports the device's id info through NotificationAPI. onNotificationArrived and
 * onNotificationClicked turn a push's title, description and custom content into one JSON object
 * with toData. They fire it at the NotificationAPI of the latest JavaBridge. A push that arrives
 * or is opened while no bridge exists is dropped; the bind answer is not.
 */
package com.allatra;

import android.content.Context;
import android.util.Log;

import com.allatra.helper.DeviceInfo;
import com.allatra.platformapi.JavaBridge;
import com.allatra.platformapi.NotificationAPI;
import com.allatra.service.Settings;
import com.baidu.android.pushservice.PushMessageReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives what the Baidu push service sends: the push id once registration (PushNotificationManager)
 * is answered, and each push as it arrives and when it is opened; each is handed to the page's
 * notification listeners.
 */
public class PushReceiver extends PushMessageReceiver {
    public static final String TAG = PushReceiver.class.getSimpleName();

    @Override
    public void onBind(Context context, int errorCode, String channelId) {
        Log.d(TAG, "bind answered: " + errorCode + " " + channelId);
        // A non-zero error code means registration failed, and then nothing is stored or reported.
        if (errorCode != 0 || channelId == null)
            return;
        Settings.setPushNotificationID(context, "Baidu", channelId);
        JavaBridge bridge = JavaBridge.getLastInstance();
        // with no page yet, NotificationAPI keeps the id for the listener the page sets later
        (bridge != null ? bridge.getNotificationAPI() : new NotificationAPI(context, null))
                .fireNotificationIdReceive(DeviceInfo.getDeviceIdInfo(context));
    }

    @Override
    public void onNotificationArrived(Context context, String title, String description, String customContent) {
        JavaBridge bridge = JavaBridge.getLastInstance();
        if (bridge != null)
            bridge.getNotificationAPI().fireNotificationArrive(toData(title, description, customContent));
    }

    @Override
    public void onNotificationClicked(Context context, String title, String description, String customContent) {
        JavaBridge bridge = JavaBridge.getLastInstance();
        if (bridge != null)
            bridge.getNotificationAPI().fireNotificationOpen(toData(title, description, customContent));
    }

    /**
     * A null argument leaves its key out, since JSONObject.put with a null value removes the
     * mapping. A put failure is logged, and the partly filled object is still returned.
     */
    private static JSONObject toData(String title, String description, String customContent) {
        JSONObject data = new JSONObject();
        try {
            data.put("title", title);
            data.put("message", description);
            data.put("customContent", customContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }
}
