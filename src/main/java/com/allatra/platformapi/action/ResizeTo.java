package com.allatra.platformapi.action;

import com.allatra.platformapi.uiinterfaces.UIEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Change the size of the UIEntity to a specific size.
 *
 */
public class ResizeTo extends ActionInterval {

    /**
     * delta width.
     */
    protected int _deltaWidth;

    /**
     * delta height.
     */
    protected int _deltaHeight;

    /**
     * start width.
     */
    protected int _startWidth;

    /**
     * start height.
     */
    protected int _startHeight;

    /**
     * end width.
     */
    protected int _endWidth;

    /**
     * end height.
     */
    protected int _endHeight;

    protected void init(float duration, int width, int height)
    {
        super.init(duration);
        _endWidth = width;
        _endHeight = height;
    }

    /**
     * Start the action; the size change is computed from the target's current size.
     */
    @Override
    public void start(UIEntity target) {
        super.start(target);

        // The start size is read in pixels when the action starts, so the target must not be null
        // here.
        _startWidth = target.getWidthInPx();
        _startHeight = target.getHeightInPx();
        // Example: start width 200 and end 300 give a delta of 100.
        _deltaWidth = _endWidth - _startWidth;
        _deltaHeight = _endHeight - _startHeight;
    }

    /**
     * Change the size of the UIEntity.
     * @param time A value between 0 and 1.
     */
    @Override
    public void update(float time) {
        if (this._target != null) {
            // Truncated to int. Start 200, delta 50 and time 0.25 give 212.5, so 212.
            int newWidth = (int)(_startWidth + _deltaWidth * time);
            int newHeight = (int)(_startHeight + _deltaHeight * time);

            this._target.setSize(newWidth, newHeight, true);
        }
    }

    public static ResizeTo create(float duration, int width, int height) {
        ResizeTo action = new ResizeTo();
        action.init(duration, width, height);
        return action;
    }

    public static ResizeTo deserialize(UIEntity view, JSONObject jobj) throws JSONException {
        float duration = (float)jobj.getDouble("duration");
        int endWidth = jobj.getInt("endWidth");
        int endHeight = jobj.getInt("endHeight");

        // The serialized end size is converted to pixels through the target.
        ResizeTo action = ResizeTo.create(
                duration,
                view.convertToPixelWidth(endWidth),
                view.convertToPixelHeight(endHeight));

        return Action.<ResizeTo>setId(action, jobj);
    }
}
