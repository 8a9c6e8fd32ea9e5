/*
 * Stand-in for the meeting SDK's initialization callback (the meeting SDK and its servers are not
 * rebuilt here). errorCode 0 means initialized.
 */
package us.zoom.sdk;

public interface ZoomSDKInitializeListener {
    void onZoomSDKInitializeResult(int errorCode, int internalErrorCode);
}
