/*
 * Turns a touch gesture on the view into incremental drag callbacks. A press records the starting
 * screen point, each move posts the offset since the previous event as onDrag, and release or
 * cancel posts onDragEnd. Callback ids come from JSON through modify, and all messages go through
 * the API handler as DRAWING_CALLBACK.
 */
package com.allatra.platformapi.drawingapi;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.allatra.platformapi.JavaBridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Draggable view is a special view of MotionEvent.ACTION_MOVE to be observed to trigger the
 * movement
 * 
 */
@SuppressLint("ViewConstructor")
class Draggable extends View {
    private int onDrag;
    private int onDragEnd;
    private Point beforeMove;
    private boolean touchCaptured = false;

    Draggable(DrawingAPI api, ViewGroup parent, JSONObject args) throws JSONException {
        this(api, parent, args, false);
    }

    /**
     * Unless skipModify is set, modify runs here so the drag callback ids are read from args;
     * otherwise they stay 0 until modify is called.
     */
    Draggable(DrawingAPI api, ViewGroup parent, JSONObject args, boolean skipModify) throws JSONException {
        super(api, parent, args, true);

        if (!skipModify) modify(args);
    }

    @Override
    void modify(JSONObject args) throws JSONException {
        super.modify(args);

        if (args.has("onDrag")) onDrag = args.getInt("onDrag");
        if (args.has("onDragEnd")) onDragEnd = args.getInt("onDragEnd");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            // Raw coordinates are screen-relative, so the deltas stay correct even while the drag
            // moves the view itself.
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            JSONObject returnJson = new JSONObject();

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                beforeMove = new Point();

                beforeMove.x = x;
                beforeMove.y = y;
                // Consuming the press makes this view receive the rest of the gesture.
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (touchCaptured == false) {
                    touchCaptured = true;
                    // Keep parents from intercepting touch events while dragging
                    requestDisallowInterceptTouchEvent(touchCaptured);
                }
                returnJson.put("callback", onDrag);
                // Deltas are per event: a press at (100, 200) then a move to (110, 195) sends x
                // 10, y -5. The baseline then moves to (110, 195) for the next move.
                returnJson.put("x", x - beforeMove.x);
                returnJson.put("y", y - beforeMove.y);

                beforeMove.x = x;
                beforeMove.y = y;
                mAPI.mHandler.sendMessage(mAPI.mHandler.obtainMessage(JavaBridge.DRAWING_CALLBACK, returnJson));

                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // Ending the gesture clears the baseline, sends the end callback and lets
                // ancestors intercept touches again.
                beforeMove = null;
                returnJson.put("callback", onDragEnd);
                mAPI.mHandler.sendMessage(mAPI.mHandler.obtainMessage(JavaBridge.DRAWING_CALLBACK, returnJson));
                touchCaptured = false;
                requestDisallowInterceptTouchEvent(touchCaptured);
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Any other action falls through to the default dispatch.
        return super.dispatchTouchEvent(event);
    }
}
