/*
 * Asserts nothing. It starts WIGActivity through AppRun and prints the page URL, the splash
 * label's text, and which class, if any, is registered under each of the two JavaScript interface
 * names.
 */
package com.allatra;

import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app here, with Robolectric standing in for the phone:
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * It prints what the user gets: the page loaded, the splash label, the interfaces the page can call.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        WIGActivity activity = AppRun.start();
        System.out.println("Page: " + AppRun.pageUrl);
        System.out.println("Splash label: " + ((TextView) activity.findViewById(R.id.progress_label)).getText());
        for (String name : new String[] {"javaBridge", "qasarBridge"}) {
            // Null when the WebView has no interface under that name.
            Object bridge = shadowOf(activity.getView()).getJavascriptInterface(name);
            System.out.println("JS interface " + name + ": " + (bridge == null ? "none" : bridge.getClass().getName()));
        }
    }
}
