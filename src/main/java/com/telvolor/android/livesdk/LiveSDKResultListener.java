package com.telvolor.android.livesdk;

/**
 * Provides methods that you can implement to handle the result when making a LiveSDK request.
 */
public interface LiveSDKResultListener<T> {

    /**
     * Intended to process the result when a request has completed successfully.
     *
     * @param result The result of the request.
     */
    void onSuccess(T result);

    /**
     * Intended to handle an error result when a request has failed.
     *
     * @param exception The exception that occured during the operation.
     */
    void onFailure(LiveSDKException exception);
}
