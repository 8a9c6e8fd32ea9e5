/*
 * Resizes an entity by a fixed pixel amount, reusing ResizeTo's start and update but replacing the
 * deltas it computes.
 */
package com.allatra.platformapi.action;

import com.allatra.platformapi.uiinterfaces.UIEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class ResizeBy extends ResizeTo {
    /**
     * Start the action; the stored end size is used as the size change.
     */
    @Override
    public void start(UIEntity target) {
        super.start(target);

        // The end fields hold the deltas here, replacing ResizeTo's end-minus-start; for example,
        // width 100 with delta 30 ends at 130.
        _deltaWidth = _endWidth;
        _deltaHeight = _endHeight;
    }

    public static ResizeBy create(float duration, int width, int height) {
        ResizeBy action = new ResizeBy();
        action.init(duration, width, height);
        return action;
    }

    public static ResizeBy deserialize(UIEntity view, JSONObject jobj) throws JSONException {
        float duration = (float)jobj.getDouble("duration");
        int deltaWidth = jobj.getInt("deltaWidth");
        int deltaHeight = jobj.getInt("deltaHeight");
        // The target entity converts the deltas to pixels before the action is built.
        ResizeBy action = create(duration,
                view.convertToPixelWidth(deltaWidth),
                view.convertToPixelHeight(deltaHeight));

        return Action.<ResizeBy>setId(action, jobj);
    }
}
