/*
 * Builds the root of the view tree from a host Android view's margins and keeps the latest
 * instance in a static field that get returns.
 */
package com.allatra.platformapi.drawingapi;

import android.annotation.SuppressLint;
import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
class RootView extends BaseView {

    /**
     * Changes args in place: x and y are offset by the host's left and top margins, and id,
     * opacity, background and visibility get fixed values. The host's layout params must be
     * MarginLayoutParams.
     */
    private static JSONObject prepareArgs(JSONObject args, android.view.View v)
            throws JSONException {
        ViewGroup.MarginLayoutParams vmlp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
        int x = vmlp.leftMargin;
        int y = vmlp.topMargin;
        return args.put("id", 0).put("x", args.getInt("x") + x).put("y", args.getInt("y") + y)
                .put("opacity", 1)
                .put("backgroundColor", 0).put("visibility", true);
    }

    /**
     * Holds the most recently constructed root; null before any exists.
     */
    private static RootView _root = null;

    public RootView(DrawingAPI api, android.view.View v, JSONObject args) throws JSONException {
        super(api, api.parentViewGroup, prepareArgs(args, v), false);
        _root = this;
    }

    @Override
    public void setSize(int width, int height, boolean force) {}

    public static RootView get() {
        return _root;
    }
}
