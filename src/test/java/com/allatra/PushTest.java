/*
 * Checks push notification handling from registration at app start to the page's callbacks, with
 * the test acting as the push service by sending its broadcasts. Before each test a new process is
 * simulated and the test waits until a registration id is stored under the provider key. The first
 * test checks that the page gets that id, a later id from a successful bind, and arrived and
 * opened pushes through the callbacks it registered. The second checks that removed listeners and
 * a failed bind change nothing while arrived pushes are still stored.
 */
package com.allatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.allatra.platformapi.JavaBridge;
import com.allatra.service.Settings;
import com.baidu.android.pushservice.PushMessageReceiver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J22: push registration at the app's start and the pushes the push service sends afterwards; the test
 * plays the push service by sending its broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Context context;
    private String registeredId;

    /** The app's start registers with the push service (AllatraApp); waits for its answer. */
    @Before
    public void awaitRegistration() throws InterruptedException {
        context = RuntimeEnvironment.getApplication();
        AppRun.newProcess();
        // Waits up to 200 × 25 ms of real time for the stored id to become non-empty. Registration
        // answers asynchronously.
        for (int i = 0; i < 200 && Settings.getPushNotificationID(context, "Baidu").isEmpty(); i++) {
            AppRun.idle();
            Thread.sleep(25);
        }
        // May still be empty after a timeout. The first test's digits check then fails.
        registeredId = Settings.getPushNotificationID(context, "Baidu");
    }

    private static Intent push(String action, String title, String text) {
        // The description extra is what the page receives as message, and the custom content
        // reaches it unparsed as a string.
        return new Intent(action).putExtra(PushMessageReceiver.EXTRA_TITLE, title)
                .putExtra(PushMessageReceiver.EXTRA_DESCRIPTION, text)
                .putExtra(PushMessageReceiver.EXTRA_CUSTOM_CONTENT, "{\"lesson\":5}");
    }

    private static Intent bind(int errorCode, String channelId) {
        // An error code of 0 is a successful bind whose channel id becomes the new push id. A
        // non-zero code is a failed bind.
        return new Intent(PushMessageReceiver.ACTION_RECEIVE).putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, errorCode)
                .putExtra(PushMessageReceiver.EXTRA_CHANNEL_ID, channelId);
    }

    private static JSONObject data(String url, int callback) throws Exception {
        String head = "javascript:NativeBridge.resultForCallback(" + callback + ", [";
        assertTrue(url, url.startsWith(head));
        // After checking the prefix, parses the array from the first '[' to the last ']' and
        // returns its first element.
        return new JSONArray(url.substring(url.indexOf('['), url.lastIndexOf(']') + 1)).getJSONObject(0);
    }

    @Test
    public void registrationIdAndPushesReachThePage() throws Exception {
        assertTrue(registeredId, registeredId.matches("\\d+"));
        WIGActivity activity = AppRun.start();
        JavaBridge.JavaScriptInterface bridge = AppRun.bridge(activity);
        bridge.getDeviceId("{\"callback\":5}");
        JSONObject device = data(AppRun.lastUrl(activity), 5);
        assertEquals("Baidu", device.getString("pushProvider"));
        assertEquals(registeredId, device.getString("pushDeviceID"));

        bridge.setOnNotificationIdReceiveListener("{\"callback\":7}");
        // Registering the id listener after registration must answer at once with the stored id.
        assertEquals("the start-up id, which came before the page listened", registeredId,
                data(AppRun.lastUrl(activity), 7).getString("pushDeviceID"));
        context.sendBroadcast(bind(0, "2718281828"));
        // A successful bind replaces the id, and the listener hears the new one.
        assertEquals("2718281828", data(AppRun.lastUrl(activity), 7).getString("pushDeviceID"));

        // The arrive and open listener calls return the callback number they were given.
        assertEquals(8, bridge.setOnNotificationArriveListener("{\"callback\":8}"));
        assertEquals(9, bridge.setOnNotificationOpenListener("{\"callback\":9}"));
        context.sendBroadcast(push(PushMessageReceiver.ACTION_NOTIFICATION_ARRIVED, "New lesson", "Lesson 5 is ready"));
        JSONObject arrived = data(AppRun.lastUrl(activity), 8);
        assertEquals("New lesson", arrived.getString("title"));
        assertEquals("Lesson 5 is ready", arrived.getString("message"));
        assertEquals("{\"lesson\":5}", arrived.getString("customContent"));
        context.sendBroadcast(push(PushMessageReceiver.ACTION_NOTIFICATION_CLICK, "New lesson", "Lesson 5 is ready"));
        assertEquals("New lesson", data(AppRun.lastUrl(activity), 9).getString("title"));
    }

    @Test
    public void removedListenersHearNothingAndFailedBindKeepsTheId() throws Exception {
        WIGActivity activity = AppRun.start();
        JavaBridge.JavaScriptInterface bridge = AppRun.bridge(activity);
        bridge.setOnNotificationIdReceiveListener("{\"callback\":7}");
        bridge.setOnNotificationArriveListener("{\"callback\":8}");
        bridge.setOnNotificationOpenListener("{\"callback\":9}");
        // Removal is keyed by callbackId, not callback.
        bridge.removeNotificationArriveListener("{\"callbackId\":8}");
        bridge.removeNotificationOpenListener("{\"callbackId\":9}");
        String before = AppRun.lastUrl(activity);

        context.sendBroadcast(push(PushMessageReceiver.ACTION_NOTIFICATION_ARRIVED, "Tip", "Say it twice"));
        context.sendBroadcast(push(PushMessageReceiver.ACTION_NOTIFICATION_ARRIVED, "Tip", "Listen again"));
        context.sendBroadcast(push(PushMessageReceiver.ACTION_NOTIFICATION_CLICK, "Tip", "Listen again"));
        // A failed bind with no channel id must neither call the page nor replace the stored id.
        context.sendBroadcast(bind(30607, null));
        assertEquals(before, AppRun.lastUrl(activity));
        assertEquals(registeredId, Settings.getPushNotificationID(context, "Baidu"));
        JSONObject kept = new JSONObject(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("0_pushNotificationList", "{}"));
        // Arrived pushes are kept in preferences as a JSON object keyed by number, even with no
        // listener. The second arrival is under key "2".
        assertEquals("arrived pushes are kept for the user", "Listen again", kept.getJSONObject("2").getString("message"));
    }
}
