/*
 * An image-based button that turns touch events into numbered JavaScript callbacks sent through
 * the drawing handler, covering down, move, out, touch end, click, long click and cancel. Two
 * static filters coordinate all buttons. One blocks new clicks until the previous click is
 * reported handled through onClickHandleDone or a one-second timeout. The other cancels both
 * presses when a second button is pressed while one is already down. With native state handling
 * enabled, presses also swap a linked background image between per-state URLs.
 */
package com.allatra.platformapi.drawingapi;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.allatra.platformapi.JavaBridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class Button extends Image implements Clickable, IBackground {
    /**
     * Static and shared by all buttons: after a click callback is sent, no button sends another
     * until the click is reported done.
     */
    private static class RepeatedClickFilter {
        /**
         * True while no click is being handled; starts true so the first click is allowed.
         */
        private static boolean _clickHandled = true;
        /**
         * Milliseconds after which clicking is re-enabled if no done signal arrives.
         */
        private static int RESTORE_CLICKABLILITY_TIMEOUT = 1000;

        static boolean allowsClick() {
            return _clickHandled;
        }

        static void onClickHandleDone() {
            _clickHandled = true;

            disableRestoreClickabilityRunnable();
        }

        /**
         * Blocks further clicks and arms the fallback timer.
         */
        static void onClickHandleStarted(Button clickedButton) {
            _clickHandled = false;

            postRestoreClickabilityRunnable(clickedButton.mAPI.mHandler);
        }

        /**
         * At most one timer is pending; a later click while it is pending does not restart it.
         */
        private static RestoreClickabilityRunnable restoreClickabilityRunnable;

        /**
         * Takes its handler from the button that started the click.
         */
        private static void postRestoreClickabilityRunnable(Handler handler) {
            if (restoreClickabilityRunnable == null) {
                restoreClickabilityRunnable = new RestoreClickabilityRunnable();
                handler.postDelayed(restoreClickabilityRunnable, RESTORE_CLICKABLILITY_TIMEOUT);
            }
        }

        private static void disableRestoreClickabilityRunnable() {
            if (restoreClickabilityRunnable != null) {
                restoreClickabilityRunnable.cancel();
                restoreClickabilityRunnable = null;
            }
        }

        /**
         * Cancellation is a flag rather than removal from the handler, so a cancelled runnable
         * still runs at its time but does nothing.
         */
        private static class RestoreClickabilityRunnable implements Runnable {
            private boolean isCancelled = false;

            public void cancel() {
                isCancelled = true;
            }

            @Override
            public void run() {
                if (!isCancelled) {
                    Log.i("Allatra", "Restoring clickability, the app must have crashed");
                    RepeatedClickFilter.onClickHandleDone();
                }
            }

        }
    }

    /**
     * Tracks the one button currently pressed, across all buttons.
     */
    private static class MultipleClickFilter {
        private static Button _buttonDown;

        /**
         * A second press while another button is down cancels both and clears tracking, so neither
         * can produce a click; a later press starts fresh.
         */
        static void onClickActionStarted(Button buttonDown) {
            if (_buttonDown != null) {
                _buttonDown.cancelClick();
                _buttonDown = null;

                buttonDown.cancelClick();
            } else {
                _buttonDown = buttonDown;
            }
        }

        static void onClickActionFinished() {
            _buttonDown = null;
        }
    }

    /**
     * Image URLs indexed by the state constants below, filled in order from the urls array.
     */
    private String[] _stateUrls = new String[4];
    private int ACTIVE = 0;
    private int HOVER = 1;
    private int PRESSED = 2;
    private int DISABLED = 3;

    /**
     * Callback ids sent as the callback field of each message; an id not set in modify stays 0.
     */
    private int onClick;
    private int onLongClick;
    private int longClickThreshold;
    private int onCancel;
    private int onMouseDown;
    private int onTouchEnd;
    private int onMouseMove;
    private int onMouseOut;
    private boolean _nativeStateHandleEnabled = false;
    private Image _background = null;
    private int _indexAtListView = 0;
    private long _touchDownPerformedTime = 0;
    /**
     * Kept so the next press can remove a still-pending long-click check.
     */
    private Runnable _longClickRunnable;

    protected Button(DrawingAPI drawingAPI, ViewGroup superView,
                     JSONObject json, boolean fromSubclass) throws JSONException {
        super(drawingAPI, superView, json, true);

        if (!fromSubclass)
            this.modify(json);
    }

    public Button(DrawingAPI drawingAPI, ViewGroup superView, JSONObject json)
            throws JSONException {
        this(drawingAPI, superView, json, false);
    }

    /**
     * Only changes the linked background image; with no background set it does nothing.
     */
    private void setState(int state) {
        String url = _stateUrls[state];
        if (_background != null)
            _background.setUrl(url);
    }

    @Override
    public void setBackgroundImage(Image img) {
        _background = img;
        // The background image is made non-clickable so touches reach the button.
        _background.setClickable(false);
    }

    @Override
    public void setIndexAtListView(int index) {
        _indexAtListView = index;
    }

    @Override
    public void modify(JSONObject args) throws JSONException {
        super.modify(args);

        if (args.has("onClick"))
            this.onClick = args.getInt("onClick");

        if (args.has("onLongClick"))
            this.onLongClick = args.getInt("onLongClick");

        if(args.has("longClickThreshold"))
            this.longClickThreshold = args.getInt("longClickThreshold");

        if (args.has("onMouseDown"))
            this.onMouseDown = args.getInt("onMouseDown");
        if (args.has("onTouchEnd"))
            this.onTouchEnd = args.getInt("onTouchEnd");
        if (args.has("onMouseMove"))
            this.onMouseMove = args.getInt("onMouseMove");
        if (args.has("onMouseOut"))
            this.onMouseOut = args.getInt("onMouseOut");

        if (args.has("onCancel"))
            this.onCancel = args.getInt("onCancel");

        if (args.has("nativeStateHandle"))
            this._nativeStateHandleEnabled = args.getBoolean("nativeStateHandle");
        if (args.has("urls")) {
            JSONArray urls = args.getJSONArray("urls");
            for (int i = 0; i < urls.length(); i++)
                _stateUrls[i] = urls.getString(i);
        }
    }

    protected void onMouseDown() {
        if(_nativeStateHandleEnabled)
        setState(PRESSED);
    }

    protected void onMouseUp() {
        if(_nativeStateHandleEnabled)
        setState(ACTIVE);
    }

    protected void onMouseOut() {
        if(_nativeStateHandleEnabled)
        setState(ACTIVE);
    }

    protected void onClick() {
    }

    /**
     * True from touch down until the gesture is cancelled, moves outside, ends, or a long click
     * fires; a click is only sent while it is still true.
     */
    private boolean clickStarted = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        try {
            float x = e.getX();
            float y = e.getY();
            // Inside is judged against the layout size, so a point exactly on the right or bottom
            // edge counts as inside.
            boolean inside = (e.getX() > this.getLayoutParams().width ||
                    e.getY() > this.getLayoutParams().height ||
                    e.getX() < 0 ||
                    e.getY() < 0) ? false : true;
            JSONObject jsonMsg = new JSONObject();
            jsonMsg.put("x", x).put("y", y).put("inside", inside);

            // The down callback is sent whether or not the touch is inside, and the press time is
            // recorded for the long-click test on release.
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                if (inside) {
                    onMouseDown();
                }

                _touchDownPerformedTime = e.getEventTime();
                clickStarted = true;
                jsonMsg.put("callback", onMouseDown);
                mAPI.mHandler.sendMessage(mAPI.mHandler.obtainMessage(JavaBridge.DRAWING_CALLBACK, jsonMsg));
                // May cancel this press at once if another button is already down.
                MultipleClickFilter.onClickActionStarted(this);

                // initialize runnable for longClick detection (if onLongClick callback is provided);
                // the one of an earlier press must not take this press for its own
                mAPI.mHandler.removeCallbacks(_longClickRunnable);
                // The long-click timer is armed only when a long-click callback id is set; the
                // delay is the configured threshold, or the system long-press timeout when that is
                // 0.
                if(onLongClick > 0)
                    mAPI.mHandler.postDelayed(
                        _longClickRunnable = new Runnable(){

                            @Override
                            public void run() {
                                // Fires only if the press is still active; it then ends the press
                                // so the later release sends no click.
                                if(clickStarted){
                                    try{
                                        JSONObject jsonMsg = new JSONObject();
                                        jsonMsg.put("callback", onLongClick);
                                        mAPI.mHandler.sendMessage(mAPI.mHandler.obtainMessage(JavaBridge.DRAWING_CALLBACK, jsonMsg));

                                        clickStarted = false;
                                        MultipleClickFilter.onClickActionFinished();

                                    } catch(JSONException jsonError){
                                        jsonError.printStackTrace();
                                    }
                                }
                            }
                        }, longClickThreshold == 0 ? ViewConfiguration.getLongPressTimeout() : longClickThreshold);


                // Returning true keeps this button receiving the rest of the gesture.
                return true;
            } else if (e.getAction() == MotionEvent.ACTION_UP) {
                if (inside) {
                    onMouseUp();
                    jsonMsg.put("callback", onTouchEnd);
                    mAPI.mHandler.sendMessage(mAPI.mHandler.obtainMessage(JavaBridge.DRAWING_CALLBACK, jsonMsg));
                }

                // A click needs an active press, no click still being handled, and a press no
                // longer than the long-click threshold; it is sent even if the release is outside
                // the layout bounds.
                if (clickStarted && RepeatedClickFilter.allowsClick() && !checkForLongClick(e.getEventTime() - _touchDownPerformedTime)) {
                    // A copy is made because jsonMsg may already be queued with the touch-end
                    // message, and changing it would alter that message's payload.
                    JSONObject jsonClickMsg = new JSONObject(jsonMsg.toString());
                    jsonClickMsg.put("callback", onClick);
                    jsonClickMsg
                            .put("x", x)
                            .put("y", y)
                            .put("inside", inside)
                            .put("index", _indexAtListView);
                    Object tag = getTag();
                    if (tag != null) {
                        jsonClickMsg.put("tag", tag.toString());
                    }
                    if(_nativeStateHandleEnabled){
                        jsonClickMsg.put("nativeStateHandleEnabled", true);
                    }
                    // Blocks clicks on every button until the click is reported done or the
                    // one-second timer expires.
                    RepeatedClickFilter.onClickHandleStarted(this);
                    mAPI.mHandler.sendMessage(mAPI.mHandler.obtainMessage(JavaBridge.DRAWING_CALLBACK, jsonClickMsg));
                }
                // Clears this press and the shared pressed-button tracking whether or not a click
                // was sent.
                clickStarted = false;
                MultipleClickFilter.onClickActionFinished();
                return false;
            }
            // Cancel click if the pointer moves outside or the gesture is cancelled.
            else if (e.getAction() == MotionEvent.ACTION_CANCEL || (e.getAction() == MotionEvent.ACTION_MOVE && !inside)) {
                onMouseOut();
                jsonMsg.put("callback", onMouseOut);
                mAPI.mHandler.sendMessage(mAPI.mHandler.obtainMessage(JavaBridge.DRAWING_CALLBACK, jsonMsg));
                clickStarted = false;
                MultipleClickFilter.onClickActionFinished();
                // Only moves that stay inside reach this branch and are reported as mouse move.
                return false;
            } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                jsonMsg.put("callback", onMouseMove);
                mAPI.mHandler.sendMessage(mAPI.mHandler.obtainMessage(JavaBridge.DRAWING_CALLBACK, jsonMsg));
                return true;
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // Also reached after a JSON error in a handled action, and for all other action types.
        return super.dispatchTouchEvent(e);
    }


    /**
     * Returns true when the press lasted longer than the threshold; with threshold 500 ms, a 600
     * ms press leaves -100 and counts as long, while exactly 500 ms does not.
     */
    private boolean checkForLongClick(long pressDuration)
    {
        // A zero threshold is replaced by the system long-press timeout and kept for later calls.
        if(longClickThreshold == 0)
            longClickThreshold = ViewConfiguration.getLongPressTimeout();

        long timeLeft = longClickThreshold - pressDuration;
        if(timeLeft < 0)
            return true;

        return false;
    }

    /**
     * Ends the press so no click follows and sends the cancel callback.
     */
    private void cancelClick() {
        try {
            clickStarted = false;
            JSONObject jsonMsg = new JSONObject();
            jsonMsg.put("callback", onCancel);
            mAPI.mHandler.sendMessage(mAPI.mHandler.obtainMessage(JavaBridge.DRAWING_CALLBACK, jsonMsg));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point that re-enables clicks for all buttons once the current click has been handled.
     */
    static void onClickHandleDone() {
        RepeatedClickFilter.onClickHandleDone();
    }
}
