/*
 * Drives the app's activity through lifecycle events, key presses, back presses and page progress,
 * and checks what reaches the page. Pause, resume, keys and back are delivered as callbacks to
 * listeners the page registered. Without a back listener the activity loads an empty page and
 * finishes. Progress hides the splash or loading bar, and child browsers, lesson pages and
 * external URIs report back to the activity that opened them. Started Intents are opened as new
 * activities, as the phone would, and results are fed back to the opener by hand.
 */
package com.allatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.allatra.platformapi.JavaBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J2 lifecycle and keys, J3 progress, J4 child browser and deep links, J5 lesson page. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    /**
     * Calls lifecycle methods as the system does, so the activity's own pause, resume and destroy
     * handling runs.
     */
    private static final Instrumentation PHONE = new Instrumentation();

    private static String cb(int callback, String args) {
        // args is appended as given, so callers include any leading comma or space. cb(7,
        // ",[\"21\"]") gives "javascript:NativeBridge.resultForCallback(7,[\"21\"])".
        return "javascript:NativeBridge.resultForCallback(" + callback + args + ")";
    }

    /** Opens what the page's last call started, as the phone would. */
    private static WIGActivity open(Intent intent) {
        // setup() runs create, start, resume and visible, so the new activity is fully shown.
        return Robolectric.buildActivity(WIGActivity.class, intent).setup().get();
    }

    @Test
    public void pauseResumeKeysAndBackReachThePage() {
        WIGActivity activity = AppRun.start();
        JavaBridge.JavaScriptInterface page = AppRun.bridge(activity);
        page.setOnPauseListener("{\"pauseCallback\":5}");
        page.setOnResumeListener("{\"resumeCallback\":6}");
        page.setDeviceKeysListener("{\"keysCallback\":7}");
        page.setOnBackListener("{\"callback\":8}");

        PHONE.callActivityOnPause(activity);
        // The WebView also gets the window.onPause script directly, apart from the registered
        // callback.
        assertEquals("javascript: window.onPause && window.onPause();", shadowOf(activity.getView()).getLastLoadedUrl());
        assertEquals(cb(5, ""), AppRun.lastUrl(activity));
        PHONE.callActivityOnResume(activity);
        assertEquals("javascript: window.onResume && window.onResume();", shadowOf(activity.getView()).getLastLoadedUrl());
        assertEquals(cb(6, ""), AppRun.lastUrl(activity));

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // Key codes reach the page as strings in an array: DPAD_LEFT is 21 and ENTER is 66.
        assertEquals(cb(7, ",[\"21\"]"), AppRun.lastUrl(activity));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(cb(7, ",[\"66\"]"), AppRun.lastUrl(activity));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
        // Neither KEYCODE_A going down nor an UP event is forwarded, so the last answer stays the
        // ENTER one.
        assertEquals(cb(7, ",[\"66\"]"), AppRun.lastUrl(activity));

        activity.onBackPressed();
        // With a back listener, back only calls the page, and the activity stays open.
        assertEquals(cb(8, ",[]"), AppRun.lastUrl(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backWithoutAListenerEmptiesThePageAndFinishes() {
        WIGActivity activity = AppRun.start();
        WebView page = activity.getView();
        activity.onBackPressed();
        // With no back listener, the page is cleared to the bundled empty page before the activity
        // finishes.
        assertEquals("file:///android_asset/empty.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void progressFromThePageEndsTheSplash() {
        WIGActivity activity = AppRun.start();
        JavaBridge.JavaScriptInterface page = AppRun.bridge(activity);
        View splash = activity.findViewById(R.id.splashScreen);
        page.setProgress(40);
        AppRun.idle();
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progress)).getProgress()); // limit 100: the page's part
        // Progress alone does not remove the splash.
        assertEquals(View.VISIBLE, splash.getVisibility());
        page.endProgress();
        page.doWhenReady(9);
        // endProgress followed by doWhenReady answers the callback with its own number in an
        // object and hides the splash.
        assertEquals(cb(9, ",[{\"callback\":9}]"), AppRun.lastUrl(activity));
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void leavingBeforeThePageLoadsStopsTheSplashLabel() {
        WIGActivity activity = AppRun.start();
        android.widget.TextView label = activity.findViewById(R.id.progress_label);
        PHONE.callActivityOnDestroy(activity);
        int colour = label.getCurrentTextColor();
        // Moves main-looper time on after destroy. An unchanged label colour shows its colour
        // changes stopped with the activity.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        assertEquals(colour, label.getCurrentTextColor());
    }

    @Test
    public void aPageWithoutSplashShowsItsLoadingBarAndMayEndProgress() {
        WIGActivity opener = AppRun.start();
        AppRun.bridge(opener).runURL("{\"url\":\"/lesson/2.html\"}");
        AppRun.idle();
        // runURL starts a new activity for the lesson, which has the loading bar instead of a
        // splash.
        WIGActivity lesson = open(shadowOf(opener).getNextStartedActivity());
        ProgressBar bar = (ProgressBar) lesson.findViewById(R.id.progress1);
        shadowOf(lesson.getView()).getWebChromeClient().onProgressChanged(lesson.getView(), 60);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(60, bar.getProgress());
        shadowOf(lesson.getView()).getWebChromeClient().onProgressChanged(lesson.getView(), 100);
        // The bar shows intermediate progress and hides at 100.
        assertEquals(View.GONE, bar.getVisibility());
        AppRun.bridge(lesson).endProgress();
        AppRun.bridge(lesson).doWhenReady(3);
        assertEquals(cb(3, ",[{\"callback\":3}]"), AppRun.lastUrl(lesson));
    }

    @Test
    public void childBrowserReportsLoadedFailedAndCancelledToItsOpener() {
        WIGActivity activity = AppRun.start();
        JavaBridge.JavaScriptInterface page = AppRun.bridge(activity);
        page.openChildBrowser("{\"url\":\"http://127.0.0.1:9/terms.html\",\"loadCallback\":31,\"failCallback\":32,\"cancelCallback\":33}");
        // The child browser is its own activity, and its events are answered on the opener's page.
        WIGActivity child = open(shadowOf(activity).getNextStartedActivity());
        WebView view = child.getView();
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1:9/privacy.html");
        // Following a link reports errorCode 0 and the new URL. The slashes come out escaped as
        // "\/" in the JSON.
        assertEquals(cb(31, ", [{\"errorCode\":0,\"url\":\"http:\\/\\/127.0.0.1:9\\/privacy.html\"}]"), AppRun.lastUrl(activity));
        // A load error reports its code and message under the fail callback.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "host lookup", "http://127.0.0.1:9/gone.html");
        assertEquals(cb(32, ", [{\"errorCode\":-2,\"errorMessage\":\"host lookup\",\"url\":\"http:\\/\\/127.0.0.1:9\\/gone.html\"}]"),
                AppRun.lastUrl(activity));
        child.onBackPressed();
        // Back in the child answers the cancel callback with no arguments and finishes the child.
        assertEquals(cb(33, ""), AppRun.lastUrl(activity));
        assertTrue(child.isFinishing());

        page.openChildBrowser("{\"url\":\"http://127.0.0.1:9/help.html\"}");
        WIGActivity second = open(shadowOf(activity).getNextStartedActivity());
        // The child receives its URL as the PlayURL extra.
        assertEquals("http://127.0.0.1:9/help.html", second.getIntent().getStringExtra("PlayURL"));
        page.closeChildBrowser();
        // closeChildBrowser, called from the opener's page, finishes only the child.
        assertTrue(second.isFinishing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void launchUriIsAnsweredByEachLineReturn() {
        WIGActivity activity = AppRun.start();
        JavaBridge.JavaScriptInterface page = AppRun.bridge(activity);
        String urlParams = PreferenceManager.getDefaultSharedPreferences(activity).getString(WIGActivity.URL_PARAMS_KEY, "");
        String[] returns = {"line_confirm?transactionId=1", "line_cancel"};
        for (int i = 0; i < returns.length; i++) {
            // Callbacks 40 and 41 are paired with the two return URIs in order.
            page.launchUri("{\"callback\":" + (40 + i) + ",\"uri\":\"https://pay.example/checkout/" + i + "\"}");
            assertEquals("https://pay.example/checkout/" + i, shadowOf(activity).getNextStartedActivity().getDataString());
            Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("com.allatra.qoocotalk1115://" + returns[i]));
            // The return URI in the app's scheme resolves to this same activity class.
            assertEquals("com.allatra.WIGActivity", activity.getPackageManager().resolveActivity(back, 0).activityInfo.name);
            // The activity that receives the return finishes during create. The answer goes to the
            // waiting page instead.
            assertTrue(Robolectric.buildActivity(WIGActivity.class, back).create().get().isFinishing());
            // The return decides the answer: confirm gives errorCode 0 and cancel gives 1, with
            // the same number repeated as the second element.
            assertEquals(cb(40 + i, ", [{\"errorCode\":" + i + "}, " + i + "]"), AppRun.lastUrl(activity));
        }
        assertSame(activity, WIGActivity.getLastInstance());
        // Handling returns must leave the URL parameters in preferences unchanged.
        assertEquals(urlParams, PreferenceManager.getDefaultSharedPreferences(activity).getString(WIGActivity.URL_PARAMS_KEY, ""));
    }

    @Test
    public void lessonPageRunsFromTheApiHostAndReportsItsEnd() {
        WIGActivity activity = AppRun.start();
        // With an API host set, a relative lesson URL is loaded from that host.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.location_api_host_key), "http://127.0.0.1:9").commit();
        AppRun.bridge(activity).runURL("{\"url\":\"/lesson/1.html\",\"destroyCallback\":12}");
        AppRun.idle();
        Intent request = shadowOf(activity).getNextStartedActivity();
        // The opener is paused before the lesson is created, as happens when one activity starts
        // another.
        PHONE.callActivityOnPause(activity);
        ActivityController<WIGActivity> lesson = Robolectric.buildActivity(WIGActivity.class, request).create();
        // The lesson page loads host, path and the query shown.
        assertEquals("http://127.0.0.1:9/lesson/1.html?v=4", shadowOf(lesson.get().getView()).getLastLoadedUrl());
        lesson.start().resume().get().onBackPressed();
        assertTrue(lesson.get().isFinishing());
        // The opener gets the lesson's result by hand. A cancelled result answers destroyCallback
        // with null.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(cb(12, ",null"), AppRun.lastUrl(activity));
    }

    @Test
    public void afterALessonWithoutCallbackThePageStillHearsItsChildBrowser() {
        WIGActivity activity = AppRun.start();
        JavaBridge.JavaScriptInterface page = AppRun.bridge(activity);
        page.runURL("{\"url\":\"http://127.0.0.1:9/lesson.html\"}");
        AppRun.idle();
        Intent request = shadowOf(activity).getNextStartedActivity();
        PHONE.callActivityOnPause(activity);
        WIGActivity lesson = open(request);
        lesson.onBackPressed();
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        // Without a destroyCallback, the result sends no answer, so the pause script stays the
        // last URL.
        assertEquals("javascript: window.onPause && window.onPause();", AppRun.lastUrl(activity)); // no callback asked
        PHONE.callActivityOnResume(activity);

        page.openChildBrowser("{\"url\":\"http://127.0.0.1:9/terms.html\",\"loadCallback\":51}");
        WebView view = open(shadowOf(activity).getNextStartedActivity()).getView();
        // The child browser's load callback still reaches the opener after the lesson ended.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1:9/more.html");
        assertEquals(cb(51, ", [{\"errorCode\":0,\"url\":\"http:\\/\\/127.0.0.1:9\\/more.html\"}]"), AppRun.lastUrl(activity));
    }
}
