/*
 * Moves a UI entity's color to a target RGB value over a duration, interpolating each channel
 * linearly from the color it has at start. start captures the starting channels. Each update
 * computes the in-between color, writes it back through Color.rgb as an opaque color, and
 * invalidates the target.
 */
package com.allatra.platformapi.action;

import android.graphics.Color;

import com.allatra.platformapi.uiinterfaces.UIEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class TintTo extends ActionInterval {
    protected int _toR, _toG, _toB;
    protected int _fromR, _fromG, _fromB;

    protected void init(float duration, int r, int g, int b) {
        super.init(duration);

        _toR = r;
        _toG = g;
        _toB = b;
    }

    @Override
    public void start( UIEntity target) {
        super.start(target);

        final int color = target.getColor();
        _fromR = Color.red(color);
        _fromG = Color.green(color);
        _fromB = Color.blue(color);
    }

    @Override
    public void update(float time) {
        if (_target != null) {
            // Each channel is truncated toward zero, so going from 0 to 255 at progress 0.5 gives
            // 127. Unlike TintBy, no clamping is applied here.
            final int newR = (int) (_fromR + (_toR - _fromR) * time);
            final int newG = (int) (_fromG + (_toG - _fromG) * time);
            final int newB = (int) (_fromB + (_toB - _fromB) * time);

            _target.setColor(Color.rgb(newR, newG, newB));
            _target.invalidate();
        }
    }

    public static TintTo create(float duration, int r, int g, int b) {
        TintTo action = new TintTo();
        action.init(duration, r, g, b);
        return action;
    }

    /**
     * Reads "duration" and an absolute "color" object with integer r, g and b, where TintBy reads
     * deltas instead.
     */
    public static TintTo deserialize(UIEntity target, JSONObject json) throws JSONException {
        final float duration = (float) json.getDouble("duration");

        final JSONObject color = json.getJSONObject("color");

        final int r = color.getInt("r");
        final int g = color.getInt("g");
        final int b = color.getInt("b");

        return Action.setId(create(duration, r, g, b), json);
    }
}
