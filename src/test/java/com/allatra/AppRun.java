/*
 * Starts the app as a launch on the phone would: StartUpActivity first, then WIGActivity from the
 * intent it started, with static instances cleared beforehand. Tests then reach the page's
 * JavaScript interface through the WebView shadow. They read the bridge's answers as the last
 * loaded URL, after the main looper has run so that posted loads have happened.
 */
package com.allatra;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.allatra.platformapi.JavaBridge;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test helper: the app's own start, as the phone runs it, and the page's side of the bridge. */
public final class AppRun {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private AppRun() {
    }

    /** The URL WIGActivity loaded in onCreate (onResume loads a javascript: URL after it). */
    public static String pageUrl;

    /** Launches StartUpActivity and the WIGActivity it asks for, with that intent. */
    public static WIGActivity start() {
        newProcess();
        StartUpActivity startUp = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        // The intent StartUpActivity launched, so WIGActivity starts with the same extras it would
        // get on a phone.
        Intent intent = shadowOf(startUp).getNextStartedActivity();
        ActivityController<WIGActivity> controller = Robolectric.buildActivity(WIGActivity.class, intent).create();
        pageUrl = shadowOf(controller.get().getView()).getLastLoadedUrl();
        // Completes the lifecycle up to visible, then idles so work posted during startup runs
        // before the test begins.
        controller.start().postCreate(null).resume().visible();
        idle();
        return controller.get();
    }

    /** A phone starts the app in a new process; Robolectric keeps the last test's statics, so they are cleared. */
    public static void newProcess() {
        try {
            // Both fields are private statics, so they are reached by reflection; a missing field
            // throws here and fails the test with an AssertionError.
            for (java.lang.reflect.Field field : new java.lang.reflect.Field[] {
                    JavaBridge.class.getDeclaredField("mLastInstance"), WIGActivity.class.getDeclaredField("lastInstance")}) {
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The object the page calls as javaBridge. */
    public static JavaBridge.JavaScriptInterface bridge(WIGActivity activity) {
        return (JavaBridge.JavaScriptInterface) shadowOf(activity.getView()).getJavascriptInterface("javaBridge");
    }

    /** Runs what the app posted to the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs posted work, then gives the last URL the WebView loaded (a callback is a javascript: URL). */
    public static String lastUrl(WIGActivity activity) {
        // Idles first: answers posted to the main thread would not have been loaded yet, and the
        // URL would still be the previous one.
        idle();
        return shadowOf(activity.getView()).getLastLoadedUrl();
    }
}
