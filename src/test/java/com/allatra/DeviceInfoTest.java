/*
 * Checks what the page can read from and ask of the device through javaBridge: telephony and
 * screen details, GUIDs, screenshots, cookies, a synthetic touch, the soft keyboard, and leaving
 * the app with a result. Telephony values are set on the TelephonyManager shadow after start, so
 * the bridge reads them when it is asked. Each answer is read back from the javascript: URL the
 * WebView loaded last.
 */
package com.allatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;

import com.allatra.platformapi.JavaBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J18: what the page reads from and asks of the device. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    /**
     * Cuts from the first '[' to the last ']' inclusive: "...resultForCallback(4, [{...}])" gives
     * the array "[{...}]".
     */
    static JSONArray args(String url) throws Exception {
        return new JSONArray(url.substring(url.indexOf('['), url.lastIndexOf(']') + 1));
    }

    @Test
    public void pageReadsDeviceInfoAndDrivesTheScreen() throws Exception {
        // Granted before the app starts, so the bridge may read phone state.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        WIGActivity activity = AppRun.start();
        JavaBridge.JavaScriptInterface bridge = AppRun.bridge(activity);
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("356938035643809");
        shadowOf(phone).setLine1Number("+8613800000001");
        shadowOf(phone).setNetworkCountryIso("cn");
        shadowOf(phone).setNetworkOperatorName("Mobile One");
        shadowOf(phone).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);

        bridge.isLandscape("{\"resultCallback\":3}");
        // isLandscape takes resultCallback, not callback, and answers with no space before the
        // array, unlike getDeviceInfo.
        assertEquals("javascript:NativeBridge.resultForCallback(3,[false])", AppRun.lastUrl(activity));

        bridge.getDeviceInfo("{\"callback\":4}");
        String url = AppRun.lastUrl(activity);
        assertTrue(url, url.startsWith("javascript:NativeBridge.resultForCallback(4, ["));
        JSONObject info = args(url).getJSONObject(0);
        assertEquals("356938035643809", info.getString("IMEI"));
        assertEquals("+8613800000001", info.getString("phoneNumber"));
        assertEquals("cn", info.getString("country"));
        assertEquals("Mobile One", info.getString("operator"));
        assertEquals("LTE", info.getString("networkType"));
        // "Mobile" on the default test screen; the second test's larger screen gives "Tablet".
        assertEquals("Mobile", info.getString("type"));
        assertEquals("android", info.getString("buildType"));
        assertEquals("android", info.getString("OS"));
        // Only the form width x height is checked, not the values.
        assertTrue(info.getString("resolution").matches("\\d+x\\d+"));

        bridge.getDeviceId("{\"callback\":5}");
        assertEquals("android", args(AppRun.lastUrl(activity)).getJSONObject(0).getString("OS"));

        bridge.getGUID("{\"callback\":6}");
        String first = args(AppRun.lastUrl(activity)).getString(0);
        bridge.getGUID("{\"callback\":6}");
        String second = args(AppRun.lastUrl(activity)).getString(0);
        // A version 4 UUID: hex groups of 8-4-4-4-12 with a 4 leading the third group.
        assertTrue(first.matches("[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertNotEquals(first, second);

        bridge.getScreenshot("{\"callback\":7}");
        url = AppRun.lastUrl(activity);
        // The screenshot arrives as a base64 PNG the size of the root view.
        byte[] png = Base64.decode(args(url).getString(0), Base64.DEFAULT);
        Bitmap shot = BitmapFactory.decodeByteArray(png, 0, png.length);
        android.view.View root = activity.getView().getRootView();
        assertEquals(root.getWidth(), shot.getWidth());
        assertEquals(root.getHeight(), shot.getHeight());

        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("http://127.0.0.1", "session=abc");
        cookies.setCookie("http://127.0.0.1", "lang=en");
        cookies.setCookie("http://localhost", "keep=1");
        bridge.clearCookie("{\"callback\":8,\"domain\":\"http://127.0.0.1\"}");
        assertEquals("javascript:NativeBridge.resultForCallback(8)", AppRun.lastUrl(activity));
        // The domain's cookies stay, with empty values, while other domains keep theirs untouched.
        assertEquals("session=; lang=", cookies.getCookie("http://127.0.0.1"));
        assertEquals("keep=1", cookies.getCookie("http://localhost"));

        final MotionEvent[] touch = new MotionEvent[1];
        // Copies the event, since the touch is recycled after dispatch; returning false lets the
        // WebView still handle it.
        activity.getView().setOnTouchListener((view, event) -> { touch[0] = MotionEvent.obtain(event); return false; });
        bridge.forceScreenRefresh();
        bridge.showSoftKeyboard();
        AppRun.idle();
        // forceScreenRefresh delivers a synthetic ACTION_DOWN at x = 1 to the WebView.
        assertEquals(MotionEvent.ACTION_DOWN, touch[0].getAction());
        assertEquals(1f, touch[0].getX(), 0f);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());

        bridge.exitApplication("{\"score\":9}");
        AppRun.idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The page's argument comes back unchanged as the userResult extra, with RESULT_OK.
        assertEquals("{\"score\":9}", shadowOf(activity).getResultIntent().getStringExtra("userResult"));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void largeScreenIsLandscapeTabletAndExitWithoutResultSetsNone() throws Exception {
        WIGActivity activity = AppRun.start();
        JavaBridge.JavaScriptInterface bridge = AppRun.bridge(activity);
        bridge.isLandscape("{\"resultCallback\":3}");
        assertEquals("javascript:NativeBridge.resultForCallback(3,[true])", AppRun.lastUrl(activity));
        bridge.getDeviceInfo("{\"callback\":4}");
        assertEquals("Tablet", args(AppRun.lastUrl(activity)).getJSONObject(0).getString("type"));

        // An empty argument sets no result, so the code stays RESULT_CANCELED with no intent.
        bridge.exitApplication("");
        AppRun.idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }
}
