package com.telvolor.android.livesdk;

/**
 * Base class for the runtime exceptions thrown by the SDK.
 */
public abstract class LiveSDKRuntimeException extends RuntimeException {

    LiveSDKRuntimeException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Unchecked, unlike LiveSDKException, so no throws clause is needed.
     */
    public static class NotInitializedException extends LiveSDKRuntimeException {

        NotInitializedException(String message) {
            super(message);
        }
    }

}
