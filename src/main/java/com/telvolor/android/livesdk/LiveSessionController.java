/*
 * Binds to LiveService while a session screen is open and relays the service's answers to a
 * Listener. Requests are Intents with a methodName extra, wrapped in Message.obj and sent over a
 * Messenger. Replies come back through ResultReceivers posted to a Handler on the constructing
 * thread. When the service connects, it asks for the session request (lesson URL, locale, query
 * parameters, end time) and for the locale, which is applied to the app's resources. The session
 * request is cached so a reconnect replays it, onSessionLeft reports exit times, and
 * doUnbindService releases the binding.
 */
package com.telvolor.android.livesdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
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

import java.lang.ref.SoftReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LiveSessionController {

    /**
     * Extra keys for the leftSession request. They are package-visible so other classes in the
     * package can use the same names.
     */
    static final String INITIAL_TIME = "initialTime";
    static final String TIME_REMAINING = "timeRemaining";

    /**
     * Null until the service connects and again after it disconnects. sendIntent drops requests
     * while it is null.
     */
    Messenger mService;
    /**
     * Set as soon as bindService is called, before the connection exists. It guards
     * doUnbindService, not sending.
     */
    boolean isBound = false;
    private SessionRequest sessionRequest;
    private Locale locale;
    /**
     * Created on the constructing thread, whose Looper receives every reply. Constructing on a
     * thread without a Looper throws.
     */
    private Handler uiHandler = new Handler();
    /**
     * A soft reference: if the listener is cleared under memory pressure, replies are dropped
     * silently.
     */
    private SoftReference<Listener> listenerRef;
    private final Context context;
    private ServiceConnection connection = new ServiceConnection() {
        // Runs on each connection, so both requests are sent again after a reconnect.
        // getSessionRequest answers from its cache once it has one.
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            Log.i("service", "connected");
            getSessionRequest();
            getLocale();
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };
    SessionRequest.SessionType sessionType;
    volatile Date lastPolledAtOnServer;
    /**
     * Replaced by the fetched session's end time when the session request arrives.
     */
    Date sessionScheduledEndAtOnClient;
    /**
     * Holds authToken and sdkVersion from the reply; it stays null until the first successful
     * reply.
     */
    private Map<String, String> queryMap;

    /**
     * Binding starts before the fields are assigned. Connection callbacks are delivered later on
     * the main thread, so when constructed there, the fields are set first.
     */
    LiveSessionController(@NonNull Context context, @Nullable Date lastPolledAtOnServer, @Nullable Date sessionScheduledEndAtOnClient
            , @Nullable SessionRequest.SessionType sessionType, @NonNull Listener listener) {
        Log.i("service", "init");
        this.context = context;
        doBindService();
        this.lastPolledAtOnServer = lastPolledAtOnServer;
        this.sessionScheduledEndAtOnClient = sessionScheduledEndAtOnClient;
        this.sessionType = sessionType;
        listenerRef = new SoftReference<>(listener);
    }

    private void doBindService() {
        context.bindService(new Intent(context, LiveService.class), connection,
                Context.BIND_AUTO_CREATE);
        isBound = true;
        Log.i("service", "bind");
    }

    void doUnbindService() {
        // unbindService throws IllegalArgumentException for a connection that is not bound, so the
        // flag makes repeated calls do nothing.
        if (isBound) {
            context.unbindService(connection);
            isBound = false;
            Log.i("service", "unbind");
        }
    }
    
    private void sendIntent(Intent intent) {

        // Requests made before connecting or after disconnecting are dropped, not queued. Only the
        // connection callback sends the start-up requests again.
        if (mService != null) {
            Message msg = Message.obtain();
            msg.obj = intent;
            try {
                // A RemoteException means the service side is gone; the request is lost and no
                // reply will arrive.
                mService.send(msg);
            } catch (RemoteException e) {
                // Nowhere to send unhandled exceptions
            }
        }

    }

    private void getSessionRequest() {
        // Only the first fetch goes to the service. Later calls replay the cached request to the
        // listener.
        if (sessionRequest == null) {

            sendIntent(new Intent(context, LiveService.class).putExtra("methodName", "getSessionRequest")
                    .putExtra("resultReceiver", Utils.receiverForSending(new ResultReceiver(uiHandler) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            super.onReceiveResult(resultCode, resultData);
                            switch (resultCode) {

                                case LiveService.RESULT_SUCCESS: {
                                    SessionRequest session = (SessionRequest) resultData.getSerializable("sessionRequest");
                                    // locale and queryMap are set even when the reply holds no
                                    // session request, but the listener is notified only when it
                                    // does.
                                    locale = (Locale) resultData.getSerializable("locale");
                                    String token = resultData.getString("token");
                                    String version = resultData.getString("version");

                                    // For example, token "abc" and version "1.0" give
                                    // {authToken=abc, sdkVersion=1.0}. A missing string is stored
                                    // as null.
                                    queryMap = new HashMap<>(2);
                                    queryMap.put("authToken", token);
                                    queryMap.put("sdkVersion", version);

                                    if (session != null) {
                                        sessionRequest = session;
                                        sessionScheduledEndAtOnClient = session.getSessionEndAt();
                                        sessionType = session.sessionType;

                                        // The lesson URL is delivered before the end time, both
                                        // here and in the cached path below.
                                        Listener listener = listenerRef.get();
                                        if (listener != null) {
                                            listener.onFetchedLessonUrl(session.learnerSideLessonUrl, locale, queryMap);
                                            listener.onFetchedSessionEndAt(session.getSessionEndAt());
                                        }
                                    }
                                    break;
                                }
                                case LiveService.RESULT_FAILURE: {
                                    Listener listener = listenerRef.get();
                                    if (listener != null) {
                                        // The cause is read back as a serialized LiveSDKException.
                                        // The cast fails if the bundle holds any other type under
                                        // "cause".
                                        listener.onFetchSessionRequestFailure((LiveSDKException) resultData.getSerializable("cause"));
                                    }
                                    break;
                                }
                            }
                        }
                    })));

        } else {
            // Cached path: locale and queryMap are the values stored from the first successful
            // reply.
            Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onFetchedLessonUrl(sessionRequest.learnerSideLessonUrl, locale, queryMap);
                listener.onFetchedSessionEndAt(sessionRequest.getSessionEndAt());
            }
        }

    }

    private void getLocale() {
        sendIntent(new Intent(context, LiveService.class).putExtra("methodName", "getLocale")
                .putExtra("resultReceiver", Utils.receiverForSending(new ResultReceiver(uiHandler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);
                        // Only success is handled; a failed locale lookup leaves the current
                        // resources unchanged.
                        switch (resultCode) {

                            case LiveService.RESULT_SUCCESS:
                                Locale loc = (Locale) resultData.getSerializable("locale");
                                setLocale(context, loc);
                                break;
                        }
                    }
                })));

    }

    /**
     * The parameter shadows the locale field, so the field is not changed here. The resources'
     * Configuration is edited in place and pushed back with updateConfiguration for this context's
     * resources.
     */
    private void setLocale(Context context, Locale locale) {
        Resources res = context.getResources();
        // Change locale settings in the app.
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, null);
    }

    void onSessionLeft(Long timeSessionStarted, Long timeLeft) {
        // Without a connection nothing is sent, and the exit times are lost.
        if (mService == null) {
            Log.i("poller", "session left not called");
        } else {
            Log.i("poller", "session left");

            // The times are passed as Long objects, so Intent stores them as Serializable extras
            // and null values are kept rather than unboxed.
            sendIntent(new Intent(context, LiveService.class).putExtra("methodName", "leftSession")
                    .putExtra(INITIAL_TIME, timeSessionStarted)
                    .putExtra(TIME_REMAINING, timeLeft));
        }
    }

    /**
     * Callbacks run on the uiHandler thread. On success onFetchedLessonUrl is followed by
     * onFetchedSessionEndAt; on failure only onFetchSessionRequestFailure is called.
     */
    interface Listener {
        void onFetchedLessonUrl(String lessonUrl, Locale locale, Map<String, String> queryMap);
        void onFetchSessionRequestFailure(LiveSDKException e);
        void onFetchedSessionEndAt(Date sessionEndAt);
    }

}
