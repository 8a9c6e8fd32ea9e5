/*
 * Wraps a platform vertical or horizontal scroll view, chosen by "scrollMode" in the JSON
 * arguments, whose only child is a FrameLayout holding the drawing child views. Scripts configure
 * it through modify and receive answers as DRAWING_CALLBACK messages on the API handler, each
 * carrying a callback id. After the finger lifts, the position is polled until it stops changing,
 * and then onScrollEnd builds a report with position, movement and duration. With sticky points
 * set, that report first drives a snap animation and is sent only when the snap ends, the
 * isSticking flag joining the two passes. Flags read by the inner scroll view subclasses can turn
 * off fling and drag scrolling.
 */
package com.allatra.platformapi.drawingapi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.allatra.platformapi.JavaBridge;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class ScrollView extends View {
    /**
     * Created in modify when "scrollMode" arrives and null until then; its single child is the
     * FrameLayout that holds the child views.
     */
    private ViewGroup scrollView;
    /**
     * Script callback id sent with scroll-end reports; -1 means no report is sent.
     */
    private int onScrollEndCallback = -1;
    private boolean isVertical;
    private boolean flingEnabled = true;
    private boolean scrollEnabled = true;
    /**
     * Snap targets in pixels along the scroll axis, in the order given; null turns snapping off.
     */
    private ArrayList<Integer> stickyScrollPoints;
    /**
     * Subtracted from a point to get the scroll offset it snaps to, and added to the current
     * offset when searching for the nearest point.
     */
    private int stickyScrollMagnet;

    /**
     * Touch-down coordinates, used only while scrolling is disabled to tell a tap from a drag.
     */
    private int mPositionX;
    private int mPositionY;

    /**
     * Position and time at the start of a touch scroll; onScrollEnd clears it after computing the
     * diffs.
     */
    private JSONObject scrollStarted;

    ScrollView(DrawingAPI api, ViewGroup parent, JSONObject args) throws JSONException {
        super(api, parent, args, true);
        modify(args);
    }

    @Override
    protected View getChildViewAt(int index) {
        // Children live in the FrameLayout rather than directly in the scroll view, because a
        // platform scroll view takes only one child.
        return (View) ((FrameLayout) scrollView.getChildAt(0)).getChildAt(index);
    }

    @Override
    protected int getChildViewCount() {
        // Reports zero before "scrollMode" has created the scroll view.
        return scrollView != null ? ((FrameLayout)scrollView.getChildAt(0)).getChildCount() : 0;
    }

    @Override
    protected void addChildView(View child, int index) {
        ((FrameLayout) scrollView.getChildAt(0)).addView(child, index);
    }

    public Point getScrollPosition() {
        return new Point(scrollView.getScrollX(), scrollView.getScrollY());
    }

    public void setOnScrollEndCallback(int callback) {
        onScrollEndCallback = callback;
        // The listener only observes: it returns false, so the scroll view still handles every
        // event itself.
        scrollView.setOnTouchListener(new android.view.View.OnTouchListener() {
            @Override
            public boolean onTouch(android.view.View view, MotionEvent event) {
                // A MOVE with no recorded start also starts one, so a gesture whose DOWN was not
                // seen still gets diffs and a duration.
                if (event.getAction() == MotionEvent.ACTION_DOWN || (event.getAction() == MotionEvent.ACTION_MOVE && scrollStarted == null)) {
                    try {
                        scrollStarted = getScrollPositionJSON();
                        scrollStarted.put("time", System.currentTimeMillis());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // After release the view may keep flinging, so the position is polled every
                    // scrollEndCheckInterval ms until two readings match.
                    lastPolledPosition = isVertical ? getScrollPosition().y : getScrollPosition().x;
                    // Removing first keeps a single polling chain running if another UP arrives
                    // before the last chain has stopped.
                    scrollView.removeCallbacks(scrollerTask);
                    scrollView.postDelayed(scrollerTask, scrollEndCheckInterval);
                }
                return false;
            }
        });
    }

    /**
     * Reached from the polling task after a release and from the end of every scrollTo animation;
     * with sticky points the report goes through stickScroll, which either starts a snap or, on
     * the pass after the snap, sends it.
     */
    private void onScrollEnd() {
        if (onScrollEndCallback != -1) {
            try {
                JSONObject res = getScrollPositionJSON();
                if (scrollStarted != null) {
                    res.put("diffX", res.getInt("x") - scrollStarted.getInt("x"));
                    res.put("diffY", res.getInt("y") - scrollStarted.getInt("y"));
                    // Milliseconds from first touch to the end of motion; stickScroll uses it to
                    // detect a quick swipe.
                    res.put("duration", System.currentTimeMillis() - scrollStarted.getLong("time"));
                    scrollStarted = null;
                }
                res.put("callback", onScrollEndCallback);
                if (stickyScrollPoints != null) stickScroll(res, false);
                else mAPI.mHandler.sendMessage(mAPI.mHandler.obtainMessage(JavaBridge.DRAWING_CALLBACK, res));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setFlingEnabled(boolean enabled) {
        flingEnabled = enabled;
    }

    /**
     * maxX and maxY are the size of the content FrameLayout, not of the visible area.
     */
    private JSONObject getScrollPositionJSON() {
        JSONObject object = null;
        try {
            Point pos = getScrollPosition();
            object = new JSONObject();
            object.put("callback", onScrollEndCallback);
            object.put("x", pos.x);
            object.put("y", pos.y);
            object.put("maxX", scrollView.getChildAt(0).getWidth());
            object.put("maxY", scrollView.getChildAt(0).getHeight());
        } catch (JSONException e) {
            e.printStackTrace();
            object = null;
        }
        return object;
    }

    private int lastStickedIndex = -1;

    /**
     * Works in two passes joined by isSticking: the first picks a point and animates there, and
     * the scrollTo finish calls onScrollEnd again, landing here with isSticking set to just send
     * the report. Example: points 0, 300, 600, magnet 50 and y 220 give curCoord 270 and diffs
     * -270, 30, 330, so index 1 wins and the target offset is 300 - 50 = 250.
     */
    private void stickScroll(JSONObject curPosPX, boolean immediately) {
        if (stickyScrollPoints != null) {
            if (isSticking) {
                isSticking = false;
                mAPI.mHandler.sendMessage(mAPI.mHandler.obtainMessage(JavaBridge.DRAWING_CALLBACK, curPosPX));
            }
            else try {
                int minCoord = 0;
                int maxCoord = curPosPX.getInt(isVertical ? "maxY" : "maxX");
                int resIndex = 0;
                int curCoord;
                int curDiff = Integer.MAX_VALUE;
                int magnet = stickyScrollMagnet;
                curCoord = curPosPX.getInt(isVertical ? "y" : "x") + magnet;
                int pt, diff;
                for (int i = 0; i < stickyScrollPoints.size(); i++) {
                    pt = stickyScrollPoints.get(i);
                    diff = pt - curCoord;
                    if (Math.abs(diff) < Math.abs(curDiff)) {
                        // This equals pt - magnet, so points whose target offset would be negative
                        // are skipped; if all are skipped, index 0 is kept.
                        int scrollOffset = curCoord - magnet + diff;
                        if (!(scrollOffset < minCoord)) {
                            resIndex = i;
                            curDiff = diff;
                        }
                    }
                }
                // A release within 700 ms that would land on the same point as last time counts as
                // a swipe and moves one point in the drag direction, back for a negative diff and
                // forward for a positive one, stopping at either end.
                if (curPosPX.has("duration") && curPosPX.getInt("duration") < 700 && resIndex == lastStickedIndex) {
                    diff = curPosPX.getInt(isVertical ? "diffY" : "diffX");
                    if (diff < 0 && resIndex > 0) resIndex--;
                    else if (diff > 0 && resIndex < stickyScrollPoints.size() - 1) resIndex++;
                }
                lastStickedIndex = resIndex;
                curCoord = stickyScrollPoints.get(resIndex) - magnet;
                int x = 0, y = 0;
                // The target is clamped to the content size read into maxCoord.
                if (curCoord > maxCoord) curCoord = maxCoord;
                if (isVertical) y = curCoord;
                else x = curCoord;
                isSticking = true;
                // immediately gives a zero-length animation, used when points are first set.
                scrollTo(x, y, immediately ? 0 : 100);
            } catch (JSONException e) {
                Log.e("Allatra", "Something wrong with sticky scroll arguments: " + e);
            }
        }
    }

    public void setStickyScrollPositions(JSONObject json) throws JSONException {
        // An empty object clears snapping; otherwise "magnet" and "points" are both required, and
        // the view snaps at once to the nearest point.
        boolean clear = (json.length() == 0);
        if (clear) {
            stickyScrollMagnet = 0;
            stickyScrollPoints = null;
        } else {
            stickyScrollMagnet = json.getInt("magnet");
            stickyScrollPoints = new ArrayList<>();
            JSONArray pts = json.getJSONArray("points");
            for (int i = 0; i < pts.length(); i++)
                stickyScrollPoints.add(pts.getInt(i));
            stickScroll(getScrollPositionJSON(), true);
        }
    }

    /**
     * Animates linearly from the current offset to (x, y) over millis ms in 20 ms ticks, started
     * via post on the view's thread. With x0 0, x 200 and millis 100, a tick with 40 ms left puts
     * x at 200 - 200 * 0.4 = 120. The finish always calls onScrollEnd, which is how a snap reports
     * back.
     */
    public void scrollTo(final int x, final int y, final int millis) {
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                final int x0 = scrollView.getScrollX();
                final int y0 = scrollView.getScrollY();
                new CountDownTimer(millis, 20) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        scrollView.scrollTo((int) (x - (x - x0) * ((float) millisUntilFinished / millis)),
                                (int) (y - (y - y0) * ((float) millisUntilFinished / millis)));
                    }

                    @Override
                    public void onFinish() {
                        // The closing jump lands exactly on the target, since the ticks need not
                        // reach zero remaining time.
                        scrollView.scrollTo(x, y);
                        onScrollEnd();
                    }
                }.start();
            }
        });
    }

    public void setScrollBarEnabled(boolean enabled) {
        scrollView.setHorizontalScrollBarEnabled(enabled);
        scrollView.setVerticalScrollBarEnabled(enabled);
    }

    public void setScrollEnabled(boolean enabled) {
        this.scrollEnabled = enabled;
    }

    class VerticalScrollView extends android.widget.ScrollView {
        public VerticalScrollView(Context context) {
            super(context);
        }

        @Override
        public void fling(int velocityY) {
            // Skipping the fling makes the content stop as soon as the finger lifts.
            if (flingEnabled) super.fling(velocityY);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // An event consumed by the helper never reaches the platform scroll view.
            return dispatchTouchEventForNestedScrollView(ev) || super.dispatchTouchEvent(ev);
        }
    }

    class HorizontalScrollView extends android.widget.HorizontalScrollView {
        public HorizontalScrollView(Context context) {
            super(context);
        }

        @Override
        public void fling(int velocityX) {
            if (flingEnabled) super.fling(velocityX);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            return dispatchTouchEventForNestedScrollView(ev) || super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Swallows events only while scrolling is disabled: every MOVE is swallowed so no drag
     * scrolls, and an UP away from the DOWN point is swallowed after clearing the pressed state so
     * it does not act as a click. A tap whose down and up coordinates match passes through.
     */
    private boolean dispatchTouchEventForNestedScrollView(MotionEvent ev) {
        boolean handled = false;
        if (scrollEnabled == false) {
            int action = ev.getActionMasked() & MotionEvent.ACTION_MASK;
            if (action == MotionEvent.ACTION_DOWN) {
                mPositionX = (int) ev.getX();
                mPositionY = (int) ev.getY();
            }
            else if (action == MotionEvent.ACTION_MOVE) {
                handled = true;
            }
            else if (action == MotionEvent.ACTION_UP) {
                if ((int) ev.getX() != mPositionX || (int) ev.getY() != mPositionY) {
                    scrollView.setPressed(false);
                    scrollView.invalidate();
                    handled = true;
                }
            }
        }
        return handled;
    }

    @Override
    void modify(JSONObject args) throws JSONException {
        super.modify(args);
        // Each "scrollMode" builds a new scroll view with an empty FrameLayout, inserts it at
        // index 0 and sizes it to this view. It is handled first because the later keys use
        // scrollView.
        if (args.has("scrollMode")) {
            isVertical = args.getString("scrollMode").equals("vertical");
            if (isVertical) scrollView = new VerticalScrollView(mAPI.getContext());
            else scrollView = new HorizontalScrollView(mAPI.getContext());
            scrollView.addView(new FrameLayout(mAPI.getContext()));
            addView(scrollView, 0);
            Utils.setSize(scrollView, width, height);
            repositionChild(scrollView, 0, 0);
        } else if (scrollView != null && (args.has("width") || args.has("height"))) {
            // A later size change resizes the scroll view with it.
            Utils.setSize(scrollView, width, height);
        }
        if (args.has("hideScrollBar"))
            setScrollBarEnabled(!args.getBoolean("hideScrollBar"));
        // The array holds x, y and the animation length in milliseconds.
        if (args.has("scrollPosition")) {
            JSONArray pos = args.getJSONArray("scrollPosition");
            scrollTo(pos.getInt(0), pos.getInt(1), pos.getInt(2));
        }
        // Answers at once with the current position under the given callback id.
        if (args.has("getScrollPositionCallback")) {
            JSONObject res = getScrollPositionJSON();
            res.put("callback", args.getInt("getScrollPositionCallback"));
            mAPI.mHandler.sendMessage(mAPI.mHandler.obtainMessage(JavaBridge.DRAWING_CALLBACK, res));
        }
        if (args.has("onScrollEndCallback"))
            setOnScrollEndCallback(args.getInt("onScrollEndCallback"));
        if (args.has("isFlingEnabled"))
            setFlingEnabled(args.getBoolean("isFlingEnabled"));
        if (args.has("stickyScrollPositions")) {
            JSONObject json = args.getJSONObject("stickyScrollPositions");
            setStickyScrollPositions(json);
        }
        if (args.has("enabled")) {
            boolean enabled = args.getBoolean("enabled");
            setScrollEnabled(enabled);
        }
    }

    // Detecting the end of scroll after fling
    private int lastPolledPosition;
    private Runnable scrollerTask;
    private final int scrollEndCheckInterval = 100;

    {
        // Example: readings of 400 and then 400 fire onScrollEnd, while 400 and then 380 store 380
        // and poll again.
        scrollerTask = new Runnable() {
            public void run() {
                int newPosition = isVertical ? getScrollPosition().y : getScrollPosition().x;
                if (lastPolledPosition - newPosition == 0) {
                    onScrollEnd();
                } else {
                    lastPolledPosition = newPosition;
                    scrollView.postDelayed(scrollerTask, scrollEndCheckInterval);
                }
            }
        };
    }

    // Handling value animation and sticking to points
    private boolean isSticking = false;
}
