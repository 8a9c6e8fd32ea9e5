/*
 * Stand-in for the meeting SDK's entry point (the meeting SDK and its servers are not rebuilt
 * here). Initialization needs a key and a secret; the meeting service exists once initialized.
 */
package us.zoom.sdk;

import android.content.Context;

import java.util.Locale;

public class ZoomSDK {
    private static ZoomSDK instance;

    final MeetingService meetingService = new MeetingService();
    private boolean initialized;

    public static synchronized ZoomSDK getInstance() {
        if (instance == null)
            instance = new ZoomSDK();
        return instance;
    }

    /** The device itself is not checked here. */
    public boolean isDeviceSupported(Context context) {
        return context != null;
    }

    /** Answers 0 when both credentials are given, else 1 (invalid arguments). */
    public void initialize(Context context, String appKey, String appSecret, ZoomSDKInitializeListener listener) {
        // Only emptiness is checked here, whereas the real SDK verifies the key and secret with
        // its web service before it reports 0.
        initialized = appKey != null && !appKey.isEmpty() && appSecret != null && !appSecret.isEmpty();
        listener.onZoomSDKInitializeResult(initialized ? 0 : 1, 0);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public MeetingService getMeetingService() {
        return initialized ? meetingService : null;
    }

    /** The meeting screen here shows no texts of the SDK's own, so the locale is not kept. */
    public void setSdkLocale(Context context, Locale locale) {
    }

    /** Logging out also ends the current meeting. */
    public void logoutZoom() {
        meetingService.leaveCurrentMeeting(true);
    }
}
