package com.telvolor.android.livesdk;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.Nullable;

/**
 * A bound service whose messages are processed on a background thread.
 *
 * The call to {@link #onHandleIntent(Intent)} serves as the
 * extension point for clients of {@link BoundService}. When clients bind to {@link BoundService}, they send
 * messages to an incoming handler. Register and unregister messages store or clear the sender's
 * Messenger; any other message carries an Intent, which is passed to
 * {@link #onHandleIntent(Intent)}, which executes the code that clients define.
 *
 *
 */
public abstract class BoundService extends Service {

    // Defines messages as static variables. This is necessary
    // in order to recognize each individual message that is sent to
    // the application.

    // Register an instance of the SDK's messenger.
    static final int MSG_REGISTER_SDK = 1;

    // Unregister an instance of the SDK's messenger.
    static final int MSG_UNREGISTER_SDK = 2;

    // Register a poller's messenger.
    static final int MSG_REGISTER_POLLER = 3;

    // Unregister a poller's messenger.
    static final int MSG_UNREGISTER_POLLER = 4;

    // The Handler instance that processes incoming messages from its queue.
    private volatile IncomingHandler mHandler;

    /**
     * Looper of the background thread; every incoming message is handled on it, never on the main
     * thread.
     */
    private volatile Looper mLooper;

    // The Messenger instance that sends messages to the handler.
    private Messenger mMessenger;

    /**
     * Initializes an incoming handler, and a Messenger
     * to use to bind with the handler.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Start up the thread that processes the incoming messages.
        HandlerThread thread = new HandlerThread("BoundService");
        // The thread must be started first, because getLooper waits until the thread has created
        // its looper.
        thread.start();
        mLooper = thread.getLooper();

        // Get the HandlerThread's Looper and use it for our Handler
        mHandler = new IncomingHandler(mLooper);

        // Create a new Messenger instance wrapping the handler.
        mMessenger = new Messenger(mHandler);
    }

    @Override
    public void onDestroy() {
        mLooper.quit();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Clients reach the service only through this Messenger's binder, so onCreate must have
        // built it before any bind.
        return mMessenger.getBinder();
    }

    /**
     * The abstract method intended as the extension
     * point for clients. Clients must implement it with the code that
     * should execute in the background.
     *
     */
    abstract protected void onHandleIntent(Intent intent);


    // Handler that receives messages from bound clients.
    private final class IncomingHandler extends Handler {
        public IncomingHandler(Looper looper){
            super(looper);
        }

        /**
         * Written only in handleMessage on the one background thread. A new register message
         * replaces the earlier messenger, and a null replyTo is stored as is.
         */
        Messenger poller;
        Messenger sdk;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_SDK:
                    sdk = msg.replyTo;
                    break;
                case MSG_UNREGISTER_SDK:
                    sdk = null;
                    break;
                case MSG_REGISTER_POLLER:
                    poller = msg.replyTo;
                    break;
                case MSG_UNREGISTER_POLLER:
                    poller = null;
                    break;
                default:
                    // Any what value other than the four register codes is taken to carry an
                    // Intent in obj. A non-Intent obj throws ClassCastException, and a null obj
                    // reaches onHandleIntent as null.
                    BoundService.this.onHandleIntent((Intent)msg.obj);
                    break;
            }
        }
    }


}
