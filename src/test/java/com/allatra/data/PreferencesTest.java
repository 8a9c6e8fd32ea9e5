/*
 * Exercises the page bridge's preference calls on a freshly started activity: typed put and get
 * calls, the batch putCollection and getCollection forms, app config lookups and clearing. Every
 * request is a JSON string in the form the page sends. Results are checked through the bridge and
 * also directly in the default SharedPreferences, so the stored keys and their types are visible.
 * The second test sends broken or incomplete requests and expects default values back instead of
 * exceptions.
 */
package com.allatra.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.allatra.AppRun;
import com.allatra.WIGActivity;
import com.allatra.platformapi.JavaBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J6: the page's preferences in the app's default SharedPreferences, and the app's config values. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void preferencesJobStoresReadsAndClears() {
        WIGActivity activity = AppRun.start();
        JavaBridge.JavaScriptInterface bridge = AppRun.bridge(activity);
        bridge.putString("{\"key\":\"name\",\"value\":\"Mia\"}");
        bridge.putInteger("{\"key\":\"level\",\"value\":3}");
        // This value is beyond the int range, so it has to go through putLong; 9000000000 in the
        // batch below likewise needs the long valueType.
        bridge.putLong("{\"key\":\"lastSeen\",\"value\":1504137600000}");
        bridge.putBoolean("{\"key\":\"sound\",\"value\":true}");
        bridge.putCollection("[{\"key\":\"lesson\",\"valueType\":\"string\",\"value\":\"L7\"},"
                + "{\"key\":\"stars\",\"valueType\":\"integer\",\"value\":12},"
                + "{\"key\":\"since\",\"valueType\":\"long\",\"value\":9000000000},"
                + "{\"key\":\"premium\",\"valueType\":\"boolean\",\"value\":false}]");

        assertEquals("Mia", bridge.getString("{\"key\":\"name\"}"));
        assertEquals(3, bridge.getInteger("{\"key\":\"level\"}"));
        assertEquals(1504137600000L, bridge.getLong("{\"key\":\"lastSeen\"}"));
        assertTrue(bridge.getBoolean("{\"key\":\"sound\"}"));
        // The answer is one JSON object with keys in request order. The capitalised Integer still
        // reads level as 3, and premium is absent because it was not asked for.
        assertEquals("{\"lesson\":\"L7\",\"stars\":12,\"since\":9000000000,\"level\":3}",
                bridge.getCollection("[{\"key\":\"lesson\",\"valueType\":\"string\"},{\"key\":\"stars\",\"valueType\":\"integer\"},"
                        + "{\"key\":\"since\",\"valueType\":\"long\"},{\"key\":\"level\",\"valueType\":\"Integer\"}]"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Batch entries land in the same default preferences as single puts and keep their own
        // types, so stars reads back as an int.
        assertEquals(12, prefs.getInt("stars", 0));
        assertTrue(prefs.contains("premium"));

        // Config values always come back as strings, even numeric ones such as build_version.
        assertEquals("1115", bridge.getAppConfigValue("{\"key\":\"spid\"}"));
        assertEquals("935", bridge.getAppConfigValue("{\"key\":\"build_version\"}"));
        assertEquals("1.4.0.20170831.935", bridge.getAppConfigValue("{\"key\":\"build_version_name\"}"));
        assertEquals("android", bridge.getAppConfigValue("{\"key\":\"platform_name\"}"));

        // After clearing, every read falls back to its type's default: an empty string, 0 or
        // false.
        bridge.clearLocalPreferences();
        assertEquals("", bridge.getString("{\"key\":\"name\"}"));
        assertEquals(0, bridge.getInteger("{\"key\":\"stars\"}"));
        assertFalse(bridge.getBoolean("{\"key\":\"sound\"}"));
    }

    @Test
    public void malformedRequestsGiveDefaultsAndSkipIncompleteEntries() {
        WIGActivity activity = AppRun.start();
        JavaBridge.JavaScriptInterface bridge = AppRun.bridge(activity);
        // Only the first of these four entries is complete. The ones missing a key or a valueType,
        // or with the unknown type date, are skipped and store nothing.
        bridge.putCollection("[{\"key\":\"a\",\"valueType\":\"string\",\"value\":\"x\"},{\"valueType\":\"integer\",\"value\":1},"
                + "{\"key\":\"b\",\"value\":2},{\"key\":\"c\",\"valueType\":\"date\",\"value\":3}]");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("x", prefs.getString("a", null));
        // Checking for the empty key too shows that the keyless entry was not stored under "".
        assertFalse(prefs.contains("b") || prefs.contains("c") || prefs.contains(""));
        // An entry without a valueType is left out of the answer rather than failing the whole
        // request.
        assertEquals("{\"a\":\"x\"}", bridge.getCollection("[{\"key\":\"a\",\"valueType\":\"string\"},{\"key\":\"b\"}]"));
        // an object where a list belongs: the page gets null back, not an exception
        assertEquals("null", bridge.getCollection("{\"key\":\"a\",\"valueType\":\"string\"}"));
        // This request is not JSON, so nothing is written and the earlier value x stays.
        bridge.putString("key=a value=y");
        assertEquals("x", bridge.getString("{\"key\":\"a\"}"));
        // A bare key without the JSON wrapper is not accepted and reads as empty.
        assertEquals("", bridge.getString("a"));
        // Truncated JSON gives the long default, 0.
        assertEquals(0L, bridge.getLong("{key:"));
        // An unknown config key answers an empty string.
        assertEquals("", bridge.getAppConfigValue("{\"key\":\"no_such_value\"}"));

        // Recording com.android.vending as the installer changes platform_name from android to
        // android_google.
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
        assertEquals("android_google", bridge.getAppConfigValue("{\"key\":\"platform_name\"}"));
    }
}
