/*
 * A FrameLayout base for drawing-API elements, configured through JSON passed to modify. Its
 * properties are id, tag, size, background color, visibility, opacity and an optional rounded
 * border. Its native size is the content size plus the border width on each side. Children are
 * placed with top-left margins offset by that width, so the border and a possible clip path, drawn
 * in dispatchDraw, surround them. Listeners are told before removal, recursively down the child
 * tree, and percentages convert to pixels against the nearest enclosing BaseView's content size.
 */
package com.allatra.platformapi.drawingapi;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.allatra.platformapi.uiinterfaces.UIEntity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A base class that wraps UI elements into a View with additional benefits.
 * This view can have border, background, a margin that indicates padding from
 * the parent view.
 */
public abstract class BaseView extends FrameLayout implements UIEntity {
    /**
     * Holds the stroke path, the optional clip path and the paint for a border around a content
     * area of innerWidth by innerHeight.
     */
    protected class Border {
        /**
         * Border that meant to make rounded corners
         */
        public final Path path;
        /**
         * Border that meant to clip the View's entity: the size of path shrunk
         * by borderWidth
         */
        public final Path clipPath;
        /**
         * Stroke width in pixels; also the inset of content and children from the view edge.
         */
        public final int width;
        /**
         * Corner radii in the form Path.addRoundRect expects: an x and y radius for each of four
         * corners.
         */
        final float[] corners;

        public Paint paint;

        /**
         * For width 4 and inner size 100x50, the stroke path is the rect (2,2,106,56). A stroke 4
         * wide centered on it fills exactly the outer 4 pixels of the 108x58 native area. The clip
         * rect is (4,4,104,54).
         */
        Border(int width, int color, float[] corners, int innerWidth,
               int innerHeight, boolean shouldClip) {
            this.width = width;
            this.corners = corners;
            // With no border width the paths are inset by one pixel so the one-pixel stroke used
            // in that case stays inside the view.
            int AAoffset = this.width == 0 ? 1 : 0;
            path = new Path();
            float shiftXY;
            // The stroke is centered on the path, so placing the path half a width in keeps the
            // whole stroke within the view bounds.
            shiftXY = width / 2f;
            path.addRoundRect(new RectF(AAoffset + shiftXY,
                    AAoffset + shiftXY, shiftXY + innerWidth + width - AAoffset,
                    shiftXY + innerHeight + width - AAoffset), corners, Path.Direction.CW);
            // Inner corners shrink by the border width so the clip curve runs parallel to the
            // outer one; for example radius 10 with width 4 gives 6, and radii smaller than the
            // width become square.
            float[] innerCorners = new float[corners.length];
            for (int i = 0; i < innerCorners.length; i++) {
                innerCorners[i] = Math.max(corners[i] - width, 0);
            }
            if (shouldClip) {
                clipPath = new Path();
                clipPath.addRoundRect(new RectF(width + AAoffset, width
                        + AAoffset, innerWidth + width - AAoffset, innerHeight
                        + width - AAoffset), innerCorners, Path.Direction.CW);
            } else {
                clipPath = null;
            }

            // Stroke-only paint; a zero width still draws a one-pixel antialiased outline.
            paint = new Paint();
            paint.setColor(color);
            paint.setStrokeWidth(this.width == 0 ? 1 : this.width);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
        }

        /** The same border fitted to another inner size. */
        Border fit(int innerWidth, int innerHeight) {
            return new Border(width, paint.getColor(), corners, innerWidth, innerHeight, clipPath != null);
        }
    }

    protected final DrawingAPI mAPI;
    protected Border border;
    /**
     * Extra offsets added to the logical position when the view is actually placed; getX and getY
     * never include them.
     */
    protected int _aspectShiftX = 0;
    protected int _aspectShiftY = 0;
    /**
     * Notified in onRemove before the view is detached, then cleared.
     */
    private ArrayList<RemoveViewListener> _onRemoveViewListeners = new ArrayList<RemoveViewListener>();

    protected int width;
    protected int height;
    /**
     * Only applied when visibility or opacity appears in a modify call, together with the stored
     * visibility flag.
     */
    protected float opacity;
    protected boolean visibility;

    protected Paint bgPaint;

    // simple _x and _y positions that should be set by developer
    protected float _x = 0;
    protected float _y = 0;

    protected float pivotXPercent;
    protected float pivotYPercent;

    /**
     * Subclasses pass fromSubclass true and call modify themselves once their own state is ready,
     * so modify runs once and only after the full object exists.
     */
    protected BaseView(DrawingAPI drawingAPI, ViewGroup superview, JSONObject json, boolean fromSubclass) throws JSONException {
        super(drawingAPI.parentViewGroup.getContext());
        this.mAPI = drawingAPI;

        // A null superview leaves the view unattached until something adds it.
        if (superview != null)
            superview.addView(this);

        if (!fromSubclass)
            this.modify(json);
    }

    /**
     * Set the color of background for the view
     *
     * @param color
     */
    @Override
    public void setColor(int color) {
        // The fill is painted in dispatchDraw inside the border clip, so the native background is
        // made transparent to keep corners outside the clip empty.
        bgPaint = new Paint();
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(color);
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public int getColor() {
        // White is reported while no background color has been set.
        return bgPaint != null ? bgPaint.getColor() : Color.WHITE;
    }



    @Override
    public WebView getWebView() {
        return mAPI.getWebView();
    }

    @Override
    public int getRenderApiVersion() {
        return 1;
    }

    /**
     * Applies the properties given in the JSONObject to the view
     *
     * @param componentJson
     * @throws JSONException
     */
    @SuppressLint("NewApi")
    void modify(JSONObject componentJson) throws JSONException {
        if (componentJson.has("id")) {
            int id = componentJson.getInt("id");
            setId(id);
        }

        if (componentJson.has("tag")) {
            setTag(componentJson.get("tag"));
        }

        boolean sizeChanged = false;
        boolean visibilityChanged = false;

        // Width and height are read before the border block so a border built in the same call
        // uses the new content size.
        if (componentJson.has("width")) {
            width = componentJson.getInt("width");
            sizeChanged = true;
        }
        if (componentJson.has("height")) {
            this.height = componentJson.getInt("height");
            sizeChanged = true;
        }
        if (componentJson.has("backgroundColor")) {
            this.setColor(componentJson.getInt("backgroundColor"));
        }
        if (componentJson.has("visibility")) {
            visibilityChanged = true;
            this.visibility = componentJson.getBoolean("visibility");
        }
        if (componentJson.has("opacity")) {
            visibilityChanged = true;
            this.opacity = (float) componentJson.getDouble("opacity");
        }
        // Opacity below 0.5 hides the view before Honeycomb, where setAlpha is unavailable; from
        // Honeycomb on it is applied as alpha.
        if (visibilityChanged) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setAlpha(opacity);
                setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
            } else {
                setVisibility((visibility && opacity > 0.5f) ? View.VISIBLE
                        : View.INVISIBLE);
            }
        }

        // A border entry always counts as a size change because the native size includes twice the
        // border width.
        if (componentJson.has("border")) {
            sizeChanged = true;
            JSONObject borderJson = componentJson.getJSONObject("border");
            // An empty border object removes the border; otherwise radius, width and color are
            // required, and clipping defaults to on.
            if (borderJson.length() > 0) {
                JSONArray radiusJson = borderJson.getJSONArray("radius");
                float[] radii = new float[radiusJson.length()];
                for (int i = 0; i < radii.length; i++) {
                    radii[i] = radiusJson.getInt(i);
                }
                this.border = new Border(borderJson.getInt("width"),
                        borderJson.getInt("color"), radii, width, height,
                        borderJson.optBoolean("shouldClip", true));
            } else {
                this.border = null;
            }
            // Children are placed with margins that include the border width, so each is placed
            // again at its own stored position.
            for (int i = 0, len = getChildViewCount(); i < len; i++) {
                View subView = getChildViewAt(i);
                repositionChild(subView, subView.x, subView.y);
            }
        } else if (sizeChanged && border != null) {
            // A new size alone keeps the border's look and fits its paths to that size.
            border = border.fit(width, height);
        }

        // The layout size is the native size, content plus border on both sides.
        if (sizeChanged) {
            Utils.setSize(this, getNativeWidth(), getNativeHeight());
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        this.getNativeWidth();
        this.getNativeHeight();
        super.onDraw(canvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        {
            // The clip covers the background and children only; it is restored before the border
            // is drawn, so the stroke itself is never clipped.
            if (border != null && border.clipPath != null) {
                canvas.clipPath(border.clipPath);
            }
            int w = getNativeWidth();
            int h = getNativeHeight();

            if (bgPaint != null) {
                canvas.drawRect(0f, 0f, w, h, bgPaint);
            }

            super.dispatchDraw(canvas);
        }
        canvas.restore();
        // A zero-width border draws a one-pixel outline in the background color, which softens the
        // clipped corners; the border paint's color is overwritten for this.
        if (border != null) {
            if(border.width > 0){
                canvas.drawPath(border.path, border.paint);
            } else if(bgPaint != null){
                border.paint.setColor(bgPaint.getColor());
                canvas.drawPath(border.path, border.paint);
            }

        }
    }

    /**
     * This helper method is very important to set the border and actual
     * location of child view.
     */
    protected final void repositionChild(android.view.View child, int x, int y) {
        // Requires the child to already have FrameLayout layout params.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
        int borderWidth = (this.border == null ? 0 : this.border.width);
        // The border width is added so that (0,0) is the first pixel inside the border; top-left
        // gravity makes the margins count from that corner.
        lp.leftMargin = borderWidth + x;
        lp.topMargin = borderWidth + y;
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        child.setLayoutParams(lp);
    }

    /**
     * Gets _x position
     */
    @Override
    public float getX() {
        return _x;
    }

    /**
     * Gets _y position
     */
    @Override
    public float getY() {
        return _y;
    }

    /**
     * Moves entity to (x, y)
     */
    @Override
    public void setPosition(int x, int y) {
        // The stored position stays as given; the aspect shift is added only when placing the view
        // in its parent BaseView.
        _x = x;
        _y = y;
        _setPosition(x + _aspectShiftX, y + _aspectShiftY);
    }

    /**
     * Internal method called when needs to update x, y position for view
     */
    protected void _setPosition(int x, int y) {
        // Layout relatively to container of all wrappers
        getParentView().repositionChild(this, x, y);
    }

    @Override
    public int getAspectRatioShiftX() {
        return _aspectShiftX;
    }

    @Override
    public int getAspectRatioShiftY() {
        return _aspectShiftY;
    }

    /**
     * Casts each native child to the package View type, so every child of a BaseView is expected
     * to be one.
     */
    protected View getChildViewAt(int index) {
        return (View) getChildAt(index);
    }

    protected int getChildViewCount() {
        return getChildCount();
    }

    /**
     * Subclasses that reserve child slots override this to shift the index.
     */
    protected void addChildView(View v, int index) {
        super.addView(v, index);
    }

    /**
     * Adds listener that is notified before the view is removed.
     */
    @Override
    public void addOnWillRemoveListener(RemoveViewListener listener) {
        this._onRemoveViewListeners.add(listener);
    }

    /**
     * Gets the upper {@link BaseView} instance that immediately contains this
     * one.
     */
    protected BaseView getParentView() {
        ViewParent parent = getParent();
        // Non-BaseView layouts between this view and its container are skipped; the result is null
        // when no BaseView ancestor exists.
        while (parent != null && !(parent instanceof BaseView)) {
            parent = parent.getParent();
        }

        return (BaseView) parent;
    }

    /**
     * Listeners hear about removal before the view is detached and are cleared so they fire at
     * most once; the same happens recursively for every child view.
     */
    private void onRemove() {
        for (RemoveViewListener listener : _onRemoveViewListeners) {
            listener.onWillRemove(this);
        }
        _onRemoveViewListeners.clear();
        for (int i = 0; i < getChildViewCount(); i++) {
            BaseView child = getChildViewAt(i);
            child.onRemove();
        }
    }

    /**
     * Remove static view from parent
     */
    void remove() {
        ViewGroup parent = (ViewGroup) this.getParent();
        // A view that is not attached is left as it is, and its listeners are not notified.
        if (parent != null) {
            onRemove();
            parent.removeView(this);
        }
    }

    /**
     * Content width plus the border on both sides; for width 100 and border 4 this gives 108.
     */
    public int getNativeWidth() {
        return border == null ? width : width + border.width * 2;
    }

    public int getNativeHeight() {
        return border == null ? height : height + border.width * 2;
    }

    @Override
    public int getWidthInPx() {
        return getNativeWidth();
    }

    @Override
    public int getHeightInPx() {
        return getNativeHeight();
    }

    /**
     * Converts the pixel width to percentage of parent's view width
     **/
    public float convertToPercentWidth(int px) {
        // Relative to the parent's content width (border excluded); for a parent 200 wide, 50 px
        // is 25 percent.
        return 100f * px / this.getParentView().width;
    }

    /**
     * Converts the pixel height to percentage of parent's view height
     **/
    public float convertToPercentHeight(int px) {
        return 100f * px / this.getParentView().height;
    }
    /**
     * Converts the percentage width value to the pixel width
     **/
    @Override
    public int convertToPixelWidth(float percentWidth) {
        // The result is truncated; 33.3 percent of a parent 200 wide gives 66.
        return (int)(getParentView().width * percentWidth / 100f);
    }
    /**
     * Converts the percentage height value to the pixel height
     **/
    @Override
    public int convertToPixelHeight(float percentHeight) {
        return (int)(getParentView().height * percentHeight / 100f);
    }

}
