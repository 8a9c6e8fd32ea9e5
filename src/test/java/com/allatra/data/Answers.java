/*
 * Polls AppRun.lastUrl up to 1000 times, 20 ms apart (about 20 s), for a resultForCallback URL
 * that carries the callback id, then parses its argument list.
 */
package com.allatra.data;

import com.allatra.AppRun;
import com.allatra.WIGActivity;

import org.json.JSONArray;

/** Test helper: waits (main looper idled, background tasks given time) for the page's answer to a callback id. */
final class Answers {

    private Answers() {
    }

    /** The arguments of javascript:NativeBridge.resultForCallback(callback, [...]). */
    static JSONArray of(WIGActivity activity, int callback) throws Exception {
        String head = "javascript:NativeBridge.resultForCallback(" + callback;
        for (int i = 0; i < 1000; i++) {
            String url = AppRun.lastUrl(activity);
            // The comma after the id keeps callback 1 from matching a URL for 10 or 12.
            if (url != null && url.startsWith(head + ",")) {
                return new JSONArray(url.substring(head.length() + 1, url.length() - 1));
            }
            // A call with no arguments gives an empty array.
            if (url != null && url.equals(head + ")")) {
                return new JSONArray();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no answer for callback " + callback + "; last " + AppRun.lastUrl(activity));
    }
}
