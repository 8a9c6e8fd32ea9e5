/*
 * Callback interface reporting a left session with its timing and request id.
 */
package com.telvolor.android.livesdk;

public interface LiveSDKOnLeftSessionListener {
    void onLeftSession(Long initialTime, Long timeRemaining, String sessionRequestId);
}
