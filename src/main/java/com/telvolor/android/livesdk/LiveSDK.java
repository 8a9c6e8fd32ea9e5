package com.telvolor.android.livesdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

import us.zoom.sdk.JoinMeetingOptions;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.ZoomSDK;
import us.zoom.sdk.ZoomSDKInitializeListener;

/**
 * The entry point to the LiveSDK.
 */
public class LiveSDK {
    private static LiveSDK livesdk;

    /**
     * Null means not connected. sendIntent uses this to choose between queueing and sending.
     */
    Messenger liveService = null;
    boolean isBound = false;
    final IncomingHandler incomingHandler = new IncomingHandler();
    final Messenger messenger = new Messenger(incomingHandler);
    /**
     * Null whenever nothing is waiting.
     */
    private Queue<Intent> intentQueue;

    private Context appContext;
    private LiveSDKTarget target;

    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            liveService = new Messenger(service);
            Log.i("service", "connected");
            // Message code 1 carries this side's messenger as replyTo. It is sent before any
            // queued intent is replayed.
            Message msg = Message.obtain(null, BoundService.MSG_REGISTER_SDK);
            msg.replyTo = messenger;

            try {
                liveService.send(msg);
            } catch (RemoteException e) {
                // server died, whatever
            }

            // Runs after liveService is set above, so each replayed intent goes straight to the
            // service instead of being queued again.
            sendQueuedIntents();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes later calls queue their intents rather than send to a
            // dead messenger.
            liveService = null;
        }
    };

    private void doBindService() {
        // Binding completes asynchronously in onServiceConnected. isBound records only that a bind
        // was requested, so doUnbindService knows an unbind is due.
        appContext.bindService(new Intent(appContext, LiveService.class), connection, Context.BIND_AUTO_CREATE);
        isBound = true;
        Log.i("service", "bind");
    }

    private void doUnbindService() {
        if (isBound) {
            // Message code 2 goes out only while connected. The unbind below happens either way.
            if (liveService != null) {
                try {
                    Message msg = Message.obtain(null, BoundService.MSG_UNREGISTER_SDK);
                    msg.replyTo = messenger;
                    liveService.send(msg);
                } catch (RemoteException e) {
                    // server died; nothing to do here
                }
            }

            // Detach existing connection.
            appContext.unbindService(connection);
            isBound = false;
        }
    }

    /**
     * Disconnects from the SDK service. Call this when you're done with the SDK.
     */
    public static void terminate() {
        // After this, getInstance throws NotInitializedException until initialize is called again.
        livesdk.doUnbindService();
        livesdk = null;
    }

    private void sendMessage(int m, Bundle b) {
        Message msg = Message.obtain(null, m);
        msg.setData(b);

        try {
            liveService.send(msg);
        } catch (RemoteException e) {
            // server died, whatever
        }
    }

    private void sendIntent(Intent intent) {
        // Until the service connects, or after it disconnects, intents wait in FIFO order. The
        // queue is created on first need and dropped once drained.
        if (liveService == null) {
            if (intentQueue == null)
                intentQueue = new LinkedList<>();
            intentQueue.offer(intent);

        } else {
            // The message code stays at its default of 0; the intent itself travels in obj.
            Message msg = Message.obtain();
            msg.obj = intent;

            try {
                liveService.send(msg);
            } catch (RemoteException e) {
                // server died: the intent waits in the queue for the service to be bound again
                liveService = null;
                sendIntent(intent);
            }
        }
    }

    private void sendQueuedIntents() {
        if (intentQueue != null) {
            // The queue is emptied in order through sendIntent, which now sends directly because
            // liveService is non-null. It is then set to null, so the next offline call starts a
            // new queue.
            while (!intentQueue.isEmpty())
                sendIntent(intentQueue.poll());
            intentQueue = null;
        }
    }

    private LiveSDK(@NonNull Context appContext, @NonNull LiveSDKTarget target) {
        // Only the application context is kept, so the singleton never holds an Activity; binding
        // and unbinding both use this same context.
        this.appContext = appContext.getApplicationContext();
        this.target = target;
        Log.i("service", "init");

        doBindService();
    }

    /**
     * Initializes the LiveSDK. You must call this method before
     * calling {@link #getInstance()} and before using any classes or methods
     * in this SDK.
     * @param appContext The application context.
     */
    public static void initialize(@NonNull Context appContext) throws LiveSDKException.DeviceNotSupportedException {
        initialize(appContext, LiveSDKTarget.SANDBOX);
    }
    
    /**
     * Initializes the LiveSDK. You must call this method before
     * calling {@link #getInstance()} and before using any classes or methods
     * in this SDK.
     * @param appContext The application context.
     * @param target The server environment the SDK should use.
     */
    public static void initialize(@NonNull Context appContext, @NonNull LiveSDKTarget target) throws LiveSDKException.DeviceNotSupportedException {
        ZoomSDK sdk = ZoomSDK.getInstance();
        // The device check runs before any binding, so on an unsupported device no service is
        // bound and the current instance is left unchanged.
        if (!sdk.isDeviceSupported(appContext))
            throw new LiveSDKException.DeviceNotSupportedException("Check logcat for details.");
        // Every callback below is built on handlers created with this instance, so initialize must
        // run on a thread with a Looper; new Handler() throws otherwise.
        livesdk = new LiveSDK(appContext, target);
    }

    /**
     * Gets the instantiated SDK instance for use.
     * @return The instantiated SDK instance for use.
     */
    static public LiveSDK getInstance() {
        // Use before initialize, or after terminate, is a runtime error rather than a null return.
        if (livesdk == null)
            throw new LiveSDKRuntimeException.NotInitializedException("Call LiveSDK.initialize first.");
        else
            return livesdk;
    }

    /**
     * Set only by startSession and cleared only by its preListener. If the service never answers
     * with code 0 or 1, it stays true and later starts are refused.
     */
    private boolean startingSession = false;
    /**
     * @return Whether or not a session is being started.
     */
    public boolean isStartingSession() {
        return startingSession;
    }

    /**
     * Authorizes the LiveSDK to access the learnerId. You call this before calling
     * {@link #createSessionRequest(String,String,Date,String,String,LiveSDKResultListener)}.
     * @param clientId Your client ID.
     * @param learnerId The learner's unique ID within your application.
     * @param hmac The signature for LiveSDK to access the learnerId.
     * @param listener The callback to notify you of the result of this operation.
     */
    public void authorize(@NonNull String clientId, @NonNull String learnerId, @NonNull String hmac, @NonNull final LiveSDKResultListener<Void> listener) {
        sendIntent(new Intent(appContext, LiveService.class)
            .putExtra("methodName", "authorize")
            .putExtra("sdkTarget", target)
            .putExtra("clientId", clientId)
            .putExtra("learnerId", learnerId)
            .putExtra("hmac", hmac)
            .putExtra("resultReceiver", Utils.receiverForSending(new ResultReceiver(handler) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);
                    // Code 0 is success and 1 is failure. Any other code is ignored and the
                    // listener is never called. A missing "cause" reaches onFailure as null.
                    switch (resultCode) {
                        case LiveService.RESULT_SUCCESS:
                            listener.onSuccess(null);
                            break;
                        case LiveService.RESULT_FAILURE:
                            listener.onFailure((LiveSDKException) resultData.getSerializable("cause"));
                            break;
                    }
                }
            }))
        );
    }

    /**
     * Gets the learnerId associated with the LiveSDK authorization of this particular device,
     * if one exists.
     *
     * @param listener The listener to notify of the result of this operation.
     */
    public void getAuthorizedLearnerId(@NonNull final LiveSDKResultListener<String> listener) {
        sendIntent(new Intent(appContext, LiveService.class)
                .putExtra("methodName", "getAuthorizedLearnerId")
                .putExtra("sdkTarget", target)
                .putExtra("resultReceiver", Utils.receiverForSending(new ResultReceiver(handler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);
                        switch (resultCode) {
                            case LiveService.RESULT_SUCCESS:
                                listener.onSuccess(resultData.getString("learnerId"));
                                break;
                            case LiveService.RESULT_FAILURE:
                                listener.onFailure((LiveSDKException) resultData.getSerializable("cause"));
                                break;
                        }
                    }
                }))
        );
    }

    /**
     * Revokes the LiveSDK's access to the learnerId.
     * @param listener The callback to notify you of the result of this operation.
     */
    public void deauthorize(@NonNull final LiveSDKResultListener<Void> listener) {
        sendIntent(new Intent(appContext, LiveService.class)
                .putExtra("methodName", "deauthorize")
                .putExtra("sdkTarget", target)
                .putExtra("resultReceiver", Utils.receiverForSending(new ResultReceiver(handler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);
                        switch (resultCode) {
                            case LiveService.RESULT_SUCCESS:
                                listener.onSuccess(null);
                                break;
                            case LiveService.RESULT_FAILURE:
                                listener.onFailure((LiveSDKException) resultData.getSerializable("cause"));
                                break;
                        }
                    }
                }))
        );
    }

    /**
     * Gets the next times available for sessions.
     * @param listener The callback to notify you of the result of this operation.
     */
    public void getNextAvailableTimes(@NonNull final LiveSDKResultListener<ArrayList<Date>> listener) {
        sendIntent(new Intent(appContext, LiveService.class)
                .putExtra("methodName", "getNextAvailableTimes")
                .putExtra("sdkTarget", target)
                .putExtra("resultReceiver", Utils.receiverForSending(new ResultReceiver(handler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);
                        switch (resultCode) {
                            case LiveService.RESULT_SUCCESS:
                                // The service is relied on to put an ArrayList of Date under
                                // "dates"; any other type fails here with ClassCastException.
                                @SuppressWarnings("unchecked")
                                ArrayList<Date> dates = (ArrayList<Date>) resultData.getSerializable("dates");
                                listener.onSuccess(dates);
                                break;
                            case LiveService.RESULT_FAILURE:
                                listener.onFailure((LiveSDKException) resultData.getSerializable("cause"));
                                break;
                        }
                    }
                }))
        );
    }

    /**
     * Creates a session request tied to the specified parameters.
     * @param learnerName The name of the learner requesting the session.
     * @param lessonId An ID identifying the lesson.
     * @param sessionStartAt The date and time at which the session should start.
     * @param learnerPhotoUrl A URL to where an image of this learner can be retrieved.
     * @param hmac The signature for this request.
     * @param listener The callback to notify you of the result of this operation.
     */
    public void createSessionRequest(@NonNull String learnerName, @NonNull String lessonId,
                                     @NonNull Date sessionStartAt, @NonNull String learnerPhotoUrl,
                                     @NonNull String hmac, @NonNull final LiveSDKResultListener<SessionRequest> listener) {
        sendIntent(new Intent(appContext, LiveService.class)
                .putExtra("methodName", "createSessionRequest")
                .putExtra("sdkTarget", target)
                .putExtra("learnerName", learnerName)
                .putExtra("lessonId", lessonId)
                .putExtra("sessionStartAt", sessionStartAt)
                .putExtra("learnerPhotoUrl", learnerPhotoUrl)
                .putExtra("hmac", hmac)
                .putExtra("resultReceiver", Utils.receiverForSending(new ResultReceiver(handler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);
                        switch (resultCode) {
                            case LiveService.RESULT_SUCCESS:
                                SessionRequest sessionRequest = (SessionRequest) resultData.getSerializable("sessionRequest");
                                listener.onSuccess(sessionRequest);
                                break;
                            case LiveService.RESULT_FAILURE:
                                listener.onFailure((LiveSDKException) resultData.getSerializable("cause"));
                                break;
                        }
                    }
                }))
        );
    }

    /**
     * Request an update on the status of the specified session request.
     * @param sessionRequestId The session request ID to retrieve.
     * @param listener The callback to notify you of the result of this operation.
     */
    public void getSessionRequest(@NonNull String sessionRequestId,
                                  @NonNull final LiveSDKResultListener<SessionRequest> listener) {
        sendIntent(new Intent(appContext, LiveService.class)
                .putExtra("methodName", "getSessionRequest")
                .putExtra("sdkTarget", target)
                .putExtra("sessionRequestId", sessionRequestId)
                .putExtra("resultReceiver", Utils.receiverForSending(new ResultReceiver(handler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);
                        switch (resultCode) {
                            case LiveService.RESULT_SUCCESS:
                                SessionRequest sessionRequest = (SessionRequest) resultData.getSerializable("sessionRequest");
                                listener.onSuccess(sessionRequest);
                                break;
                            case LiveService.RESULT_FAILURE:
                                listener.onFailure((LiveSDKException) resultData.getSerializable("cause"));
                                break;
                        }
                    }
                }))
        );
    }

    /**
     * Cancels the specified session request.
     * @param sessionRequestId The session request ID to cancel.
     * @param listener The callback to notify you of the result of this operation.
     */
    public void cancelSessionRequest(@NonNull String sessionRequestId,
                                     @NonNull final LiveSDKResultListener<SessionRequest> listener) {
        sendIntent(new Intent(appContext, LiveService.class)
                .putExtra("methodName", "cancelSessionRequest")
                .putExtra("sdkTarget", target)
                .putExtra("sessionRequestId", sessionRequestId)
                .putExtra("resultReceiver", Utils.receiverForSending(new ResultReceiver(handler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);
                        switch (resultCode) {
                            case LiveService.RESULT_SUCCESS:
                                SessionRequest sessionRequest = (SessionRequest) resultData.getSerializable("sessionRequest");
                                listener.onSuccess(sessionRequest);
                                break;
                            case LiveService.RESULT_FAILURE:
                                listener.onFailure((LiveSDKException) resultData.getSerializable("cause"));
                                break;
                        }
                    }
                }))
        );
    }

    /**
     * Submits the specified feedback about a completed session request.
     * @param sessionRequestId The session request ID to send feedback for.
     * @param callQuality The call quality feedback.
     * @param teacherWasUnderstandable Whether or not the teacher was easy to understand.
     * @param teacherHelpfulness Feedback about whether the teacher was helpful.
     * @param listener The callback to notify you of the result of this operation.
     */
    public void sendSessionFeedback(@NonNull String sessionRequestId,
                                    @Nullable SessionRequest.CallQuality callQuality,
                                    @Nullable boolean teacherWasUnderstandable,
                                    @NonNull SessionRequest.TeacherHelpfulness teacherHelpfulness,
                                    @Nullable final LiveSDKResultListener<SessionRequest> listener) {
        sendIntent(new Intent(appContext, LiveService.class)
                .putExtra("methodName", "sendSessionFeedback")
                .putExtra("sdkTarget", target)
                .putExtra("sessionRequestId", sessionRequestId)
                .putExtra("callQuality", callQuality)
                .putExtra("teacherWasUnderstandable", teacherWasUnderstandable)
                .putExtra("teacherHelpfulness", teacherHelpfulness)
                .putExtra("resultReceiver", Utils.receiverForSending(new ResultReceiver(handler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);
                        // In this call only, the listener may be null; the result is then dropped
                        // after the base class has handled it.
                        if (listener == null)
                            return;
                        switch (resultCode) {
                            case LiveService.RESULT_SUCCESS:
                                SessionRequest sessionRequest = (SessionRequest) resultData.getSerializable("sessionRequest");
                                listener.onSuccess(sessionRequest);
                                break;
                            case LiveService.RESULT_FAILURE:
                                listener.onFailure((LiveSDKException) resultData.getSerializable("cause"));
                                break;
                        }
                    }
                }))
        );
    }

    private void startMeeting(@NonNull String meetingId, @Nullable String studentName,
                              @NonNull final LiveSDKResultListener<Void> listener)
            throws LiveSDKException.MeetingInitializationException {
        String displayName;
        // A null name joins the meeting as "Student".
        if (studentName == null)
            displayName = "Student";
        else
            displayName = studentName;

        ZoomSDK sdk = ZoomSDK.getInstance();
        // We should have been initialized by now.
        if (!sdk.isInitialized())
            throw new LiveSDKException.MeetingInitializationException("Zoom SDK was not initialized before starting meeting.");

        MeetingService meetingService = sdk.getMeetingService();
        JoinMeetingOptions opts = new JoinMeetingOptions();
        opts.no_invite = true;
        opts.no_dial_in_via_phone = true;
        opts.no_dial_out_to_phone = true;
        opts.no_share = true;
        opts.no_driving_mode = true;
        opts.no_disconnect_audio = true;
        opts.invite_options = 0;
        opts.meeting_views_options = 60;
        opts.no_bottom_toolbar = true;
        opts.no_disconnect_audio = true;

        int meetingError = meetingService.joinMeeting(appContext, meetingId, displayName, opts);
        // A return of 0 means the join was accepted. Any other value is passed on unchanged inside
        // SessionException.
        switch (meetingError) {
            case 0:
                listener.onSuccess(null);
                break;
            default:
                listener.onFailure(new LiveSDKException.SessionException(meetingError));
                break;
        }
    }

    /**
     * Starts a scheduled session. Calls the supplied listener
     * with the result of starting the session.
     * @param sessionRequestId The session request ID for which to start the session.
     * @param lessonLocale The language of the lesson, for purposes of signaling to the teacher that help may be needed in the target language.
     * @param listener The callback to notify you of the result of this operation.
     */
    public void startSession(@NonNull final String sessionRequestId, @Nullable Locale lessonLocale,
                             @NonNull final LiveSDKResultListener<Void> listener) {
        startSession(sessionRequestId, lessonLocale, listener, null);
    }

    /**
     * Starts a scheduled session. Calls back the supplied onLeftSessionListener
     * when the call ends.
     * @param sessionRequestId The session request ID for which to start the session.
     * @param lessonLocale The language of the lesson, for purposes of signaling to the teacher that help may be needed in the target language.
     * @param listener The callback to notify you of the result of this operation.
     * @param onLeftSessionListener The callback to notify you of when the session has ended.
     */
    public void startSession(@NonNull final String sessionRequestId, @Nullable Locale lessonLocale,
                             @NonNull final LiveSDKResultListener<Void> listener,
                             @Nullable final LiveSDKOnLeftSessionListener onLeftSessionListener) {
        // A second start while one is pending fails at once and leaves the pending start
        // untouched.
        if (isStartingSession()) {
            listener.onFailure(new LiveSDKException.SessionBeingStartedException());
            return;
        }
        Locale sessionLocale;
        if (lessonLocale == null)
            sessionLocale = Locale.getDefault();
        else
            sessionLocale = lessonLocale;
        // The anonymous Zoom callback needs an effectively final copy of the chosen locale.
        final Locale effectiveLocale = sessionLocale;

        // Set before the intent is sent, so a second call made before any reply is already
        // refused.
        startingSession = true;
        // Every end of a start attempt goes through this wrapper, so startingSession is always
        // cleared before the caller's listener runs.
        final LiveSDKResultListener<Void> preListener = new LiveSDKResultListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Cleared first so the caller's listener can start another session. The service is
                // told the learner joined before the caller hears of success.
                startingSession = false;
                sendIntent(new Intent(appContext, LiveService.class)
                        .putExtra("methodName", "learnerJoined")
                        .putExtra("sdkTarget", target)
                        .putExtra("sessionRequestId", sessionRequestId));
                listener.onSuccess(result);
            }

            @Override
            public void onFailure(LiveSDKException exception) {
                startingSession = false;
                listener.onFailure(exception);
            }
        };
        sendIntent(new Intent(appContext, LiveService.class)
                .putExtra("methodName", "startSession")
                .putExtra("sdkTarget", target)
                .putExtra("sessionRequestId", sessionRequestId)
                .putExtra("lessonLocale", sessionLocale)
                .putExtra("resultReceiver", Utils.receiverForSending(new ResultReceiver(handler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);
                        switch (resultCode) {
                            case LiveService.RESULT_SUCCESS:
                                final ZoomSDK zoom = ZoomSDK.getInstance();
                                final String meetingId = resultData.getString("meetingId");
                                final String learnerName = resultData.getString("learnerName");
                                String zoomAPIKey = resultData.getString("zoomAPIKey");
                                String zoomAPISecret = resultData.getString("zoomAPISecret");

                                // If any of the four values is null, the start fails through
                                // preListener, and the break skips Zoom initialization.
                                try {
                                    Utils.ensureNonNull(meetingId, learnerName, zoomAPIKey, zoomAPISecret);
                                } catch (LiveSDKException.CheckedNullException e) {
                                    preListener.onFailure(e);
                                    break;
                                }

                                // Zoom is initialized on every start, with credentials taken from
                                // the service's reply. The outcome arrives later in the callback
                                // below.
                                zoom.initialize(appContext, zoomAPIKey, zoomAPISecret, new ZoomSDKInitializeListener() {
                                    @Override
                                    public void onZoomSDKInitializeResult(int errorCode, int internalErrorCode) {
                                        try {
                                            // The code maps as follows: 3 gives
                                            // NetworkUnavailableException, 99 gives
                                            // DeviceNotSupportedException, and 100 or any other
                                            // value gives InitializationException. Each exception,
                                            // and any MeetingInitializationException from
                                            // startMeeting, is caught below and routed to
                                            // preListener.
                                            switch (errorCode) {
                                                case 0:
                                                    // The locale is applied before joining so the
                                                    // meeting UI uses it.
                                                    zoom.setSdkLocale(appContext, effectiveLocale);
                                                    startMeeting(meetingId, learnerName, preListener);
                                                    break;
                                                case 3:
                                                    throw new LiveSDKException.NetworkUnavailableException(errorCode, internalErrorCode);
                                                case 99:
                                                    throw new LiveSDKException.DeviceNotSupportedException(errorCode, internalErrorCode);
                                                case 100:
                                                    throw new LiveSDKException.InitializationException(errorCode, internalErrorCode);
                                                default:
                                                    throw new LiveSDKException.InitializationException(errorCode, internalErrorCode);
                                            }
                                        } catch (LiveSDKException e) {
                                            preListener.onFailure(e);
                                        }
                                    }
                                });

                                break;
                            case LiveService.RESULT_FAILURE:
                                preListener.onFailure((LiveSDKException) resultData.getSerializable("cause"));
                                break;
                        }
                    }
                }))
                .putExtra("onSessionEndedResultReceiver", Utils.receiverForSending(new ResultReceiver(handler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);
                        // Only code 0 is forwarded, with the "initialTime" and "timeRemaining"
                        // longs from the service and the original sessionRequestId. With no
                        // listener, the event is dropped.
                        switch (resultCode) {
                            case LiveService.RESULT_SUCCESS:
                                if (onLeftSessionListener != null)
                                    onLeftSessionListener.onLeftSession(resultData.getLong("initialTime"),
                                            resultData.getLong("timeRemaining"), sessionRequestId);
                                break;
                        }
                    }
                }))
        );
    }

    /**
     * Starts an activity allowing users to test their audio/video before a session.
     * @param activityContext A Context associated with an activity. Passing this as an ApplicationContext will throw an exception.
     */
    public void startAudioVideoTestActivity(@NonNull Context activityContext) {
        this.startAudioVideoTestActivity(activityContext, null);
    }

    /**
     * Starts an activity allowing users to test their audio/video before a session.
     * @param activityContext A Context associated with an activity. Passing this as an ApplicationContext will throw an exception.
     * @param timeToClose An optional Date at which point the test activity should close itself, if it's still running.
     */
    public void startAudioVideoTestActivity(@NonNull Context activityContext, @Nullable Date timeToClose) {
        // The intent carries no FLAG_ACTIVITY_NEW_TASK, and Android throws when such an intent is
        // started from a non-Activity context. This check fails earlier with a clearer message.
        if (!(activityContext instanceof Activity))
            throw new IllegalArgumentException("activityContext must be a subclass of Activity.");

        Intent intent = new Intent(activityContext, LiveTestActivity.class);
        // A null timeToClose is still put as an extra.
        intent.putExtra("timeToClose", timeToClose);
        activityContext.startActivity(intent);
    }

    /**
     * Created when the instance is built, on the thread that calls initialize. All ResultReceiver
     * callbacks above run on it.
     */
    private final Handler handler = new Handler();

    /**
     * Static, so it holds no reference to the LiveSDK instance. Replies sent to the replyTo
     * messenger are delivered here.
     */
    private static class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }
}
