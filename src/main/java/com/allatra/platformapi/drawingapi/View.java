/*
 * Places a drawing view inside its parent from JSON arguments. The static deserialize helpers
 * first turn percent values into pixels of the parent. modify then sets position, aspect-ratio
 * correction, border offset, z order and rotation. setSize goes through modify so the aspect ratio
 * is kept, and it can scale the children by the size change.
 */
package com.allatra.platformapi.drawingapi;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class View extends BaseView {
    /**
     * Last assigned x and y in pixels; modify copies them into the base _x and _y.
     */
    protected int x, y, zIndex;

    protected int _assignedX, _assignedY; // position that was assigned to the view
    /**
     * 0 means no ratio is kept.
     */
    protected double _aspectRatio = 0;
    protected int _anchorX = 50; // percent
    protected int _anchorY = 50; // percent

    /**
     * C'tor
     * @see    android.view.ViewGroup
     */
    protected View(DrawingAPI api, ViewGroup parent, JSONObject args, boolean skipModify) throws JSONException {
        super(api, parent, args, true);
        if (!skipModify)
            modify(args);
    }

    View(DrawingAPI api, ViewGroup parent, JSONObject args) throws JSONException {
        this(api, parent, args, false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        return true;
    }

    /**
     * Rewrites args in place, so it must run once per args object, because a second call would
     * scale again. Size runs before border, which reads the converted width and height.
     */
    static void deserialize(JSONObject args, BaseView parent) throws JSONException {
        deserializeSize(args, parent);
        deserializePosition(args, parent);
        deserializeBorder(args, parent);
    }

    /**
     * Example: width 50 in a parent 800 wide becomes 400.
     */
    protected static void deserializeSize(JSONObject args, BaseView parent) throws JSONException {
        if (args.has("width")) {
            double percent = args.getDouble("width");
            args.put("width", percent / 100. * parent.width);
        }

        if (args.has("height")) {
            double percent = args.getDouble("height");
            args.put("height", percent / 100. * parent.height);
        }
    }

    protected static void deserializePosition(JSONObject args, BaseView parent) throws JSONException {
        if (args.has("x")) {
            double percent = args.getDouble("x");
            args.put("x", percent / 100. * parent.width);
        }

        if (args.has("y")) {
            double percent = args.getDouble("y");
            args.put("y", percent / 100. * parent.height);
        }
    }

    /**
     * Border width is a percent of the parent height, read as an int. Radii at even positions
     * scale by the view width and odd ones by the height, so radius [10, 20] on 400 × 200 gives
     * [40, 40]. An empty border object is left unchanged.
     */
    protected static void deserializeBorder(JSONObject args, BaseView parent) throws JSONException {
        if (args.has("border")) {
            JSONObject border = args.getJSONObject("border");
            if (border.length() > 0) {
                float width = border.getInt("width") / 100.f;
                border.put("width", width * parent.height);
                JSONArray radii = border.getJSONArray("radius");
                for (int i = 0; i < radii.length(); ++i) {
                    float r = radii.getInt(i) / 100.f;
                    radii.put(i, r * args.getInt(i % 2 == 0 ? "width" : "height"));
                }
            }
        }
    }

    /**
     * Shrinks one side so the box matches the ratio inside its current size, and fits the border to
     * it. Example: 400×200 at ratio 1 becomes 200×200, shifted right by (400−200)×50/100 = 100.
     */
    private void correctTransformAccordingToRatio(double aspectRatio) {
        // Example for the other branch: 200 × 400 at ratio 1 has currRatio 0.5, so the height
        // becomes 200 and the box moves down by 200 × 50/100 = 100. An anchor of 0 keeps the start
        // and 100 keeps the end.
        final float currRatio = (float) width / height;
        if (currRatio < aspectRatio) {
            double h = width / aspectRatio;
            _aspectShiftY = (int)((height - h) * (float)_anchorY / 100);
            _aspectShiftX = 0;
            height = (int)Math.round(h);
        }
        else {
            double w = height * aspectRatio;
            _aspectShiftX = (int)((width - w) * (float)_anchorX / 100);
            _aspectShiftY = 0;
            width = (int)Math.round(w);
        }
        if (border != null)
            border = border.fit(width, height);
        Utils.setSize(this, getNativeWidth(), getNativeHeight());
    }

    public int getRelativeX(android.view.View parent) {
        return 0;
    }

    /**
     * Position, ratio and border together give one placement: _x and _y, moved left and up by the
     * border width, plus the aspect shift. Example: x 100, border 4 and shift 10 give 106.
     * Placement happens only once the view has a parent view.
     */
    void modify(JSONObject args) throws JSONException {
        super.modify(args);

        boolean coords = false;
        if (args.has("x")) {
            this.x = args.getInt("x");
            _x = this.x;
            coords = true;
        }

        if (args.has("y")) {
            this.y = args.getInt("y");
            _y = this.y;
            coords = true;
        }

        if (args.has("aspectRatio")) {
            _aspectRatio = args.getDouble("aspectRatio");
            correctTransformAccordingToRatio(_aspectRatio);
            coords = true;
        }

        if (coords || args.has("border")) {
            int x = (int)_x;
            int y = (int)_y;
            if (border != null) {
                x = x - border.width;
                y = y - border.width;
            }
            BaseView parent = getParentView();
            if(parent != null) {
                _setPosition(_aspectShiftX + x, _aspectShiftY + y);
                invalidate();
            }
        }

        if (args.has("zIndex"))
            setZIndex(args.getInt("zIndex"));

        // rotation holds the angle in radians, then the pivot x and y as percents of the native
        // size, so [π/2, 50, 50] turns the view 90° about its center.
        if(args.has("rotation")){
            JSONArray rotation = args.getJSONArray("rotation");
            setPivotX((float)rotation.getDouble(1) * getNativeWidth() / 100);
            setPivotY((float)rotation.getDouble(2) * getNativeHeight() / 100);
            setRotation((float)Math.toDegrees(rotation.getDouble(0)));
        }
    }

    /**
     * Walks the children from the start while their zIndex is at most the new one and reinserts
     * the view after the last such child, so it goes last among equal values. Example: children at
     * [0, 1, 1, 3] with zIndex 1 put it at position 3.
     */
    protected void setZIndex(int zIndex) {
        this.zIndex = zIndex;

        BaseView parent = getParentView();
        if(parent != null) {
            ((ViewGroup)getParent()).removeView(this);
            int myPlace = -1;
            while(myPlace + 1 < parent.getChildViewCount() && parent.getChildViewAt(myPlace + 1).zIndex <= this.zIndex)
                ++myPlace;
            parent.addChildView(this, myPlace + 1);
        }
    }

    /**
     * Truncates to int: 101 × 50 at 1.5 becomes 151 × 75. It calls setSize(int, int), which in
     * View passes false, so the child's own children are not scaled.
     */
    public void resizeWithFactor(float fx, float fy){
        this.setSize((int)(width * fx), (int)(height * fy));
        this.setPosition((int)(_x * fx), (int)(_y * fy));
    }

    /**
     * Children are scaled by the view's final size over its old one, so an aspect ratio that keeps
     * the size scales nothing. A zero old side gives factor 1. Example: 200 to 300 gives fx = 1.5.
     * The aspect ratio is passed again so the correction runs on the new size.
     */
    public void setSize(int width, int height, boolean updateChildrenTransform ){
        // The old size is read before modify, which can change width and height.
        int oldWidth = this.width, oldHeight = this.height;
        try {
            JSONObject args = new JSONObject();
            args.put("width", width);
            args.put("height", height);
            if (_aspectRatio != 0)
                args.put("aspectRatio", _aspectRatio);
            modify(args);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(updateChildrenTransform) {
            float fx = 1, fy = 1;
            if (oldWidth > 0)
                fx = this.width / (float) oldWidth;
            if (oldHeight > 0)
                fy = this.height / (float) oldHeight;


            for (int i = 0; i < getChildViewCount(); ++i) {
                getChildViewAt(i).resizeWithFactor(fx, fy);
            }
        }
    }

    public void setSize(int width, int height){
        setSize(width, height, false);
    }
}
