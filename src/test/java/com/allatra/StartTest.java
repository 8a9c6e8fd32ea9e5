/*
 * Checks the app as it ships under Robolectric. The manifest's application class, SPID and API
 * host must load through Settings, and a stored host preference must override the default.
 * Starting the activity must open the bundled page with its splash screen, Loading label, bridges
 * and saved URL parameters.
 */
package com.allatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.allatra.service.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void shippedManifestAndResourcesLoad() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AllatraApp);
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Without the Spid1015 shadow, the shipped SPID is 1115.
        assertEquals("1115", Settings.getSPID(context));
        assertEquals(Settings.DEFAULT_API_HOST, Settings.getAPIHost(context));
        // commit writes synchronously, so the next getAPIHost already sees the new host.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.location_api_host_key), "http://127.0.0.1:1").commit();
        assertEquals("http://127.0.0.1:1", Settings.getAPIHost(context));
    }

    @Test
    public void startOpensThePageWithSplashAndBridges() {
        WIGActivity activity = AppRun.start();
        assertEquals("file:///android_asset/cloudapp/plugins/qtw2.0/index.html", AppRun.pageUrl);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashScreen).getVisibility());
        assertEquals("Loading", ((TextView) activity.findViewById(R.id.progress_label)).getText().toString());
        assertNotNull(AppRun.bridge(activity));
        assertNotNull(shadowOf(activity.getView()).getJavascriptInterface("qasarBridge"));
        String urlParams = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(WIGActivity.URL_PARAMS_KEY, "");
        // The saved URL parameters begin with the shipped SPID, then a v parameter.
        assertTrue(urlParams, urlParams.startsWith("?spid=1115&v="));
    }
}
