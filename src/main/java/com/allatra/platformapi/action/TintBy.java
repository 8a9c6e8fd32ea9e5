/*
 * Shifts a UI entity's red, green and blue channels by fixed amounts over a duration, starting
 * from the color it has when the action starts. start splits the current color into its channels.
 * Each update adds the deltas scaled by progress, clamps the results, writes the rebuilt color
 * back and invalidates the target so it is redrawn.
 */
package com.allatra.platformapi.action;

import android.graphics.Color;

import com.allatra.platformapi.uiinterfaces.UIEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class TintBy extends ActionInterval {
    protected int _deltaR, _deltaG, _deltaB;
    protected int _fromR, _fromG, _fromB;

    protected void init(float duration, int deltaR, int deltaG, int deltaB) {
        super.init(duration);

        _deltaR = deltaR;
        _deltaG = deltaG;
        _deltaB = deltaB;
    }

    @Override
    public void start(UIEntity target) {
        super.start(target);

        final int color = target.getColor();
        _fromR = Color.red(color);
        _fromG = Color.green(color);
        _fromB = Color.blue(color);
    }

    @Override
    public void update(float time) {
        if (_target != null) {
            // Channels are truncated toward zero, not rounded. For example, from 100 with delta 50
            // at time 0.33 gives 116. Each channel stops at 0 and 255.
            final int newR = Math.max(0, Math.min(255, (int) (_fromR + _deltaR * time)));
            final int newG = Math.max(0, Math.min(255, (int) (_fromG + _deltaG * time)));
            final int newB = Math.max(0, Math.min(255, (int) (_fromB + _deltaB * time)));

            // Color.rgb builds an opaque color, so any alpha in the starting color is replaced by
            // full opacity.
            _target.setColor(Color.rgb(newR, newG, newB));
            _target.invalidate();
        }
    }

    public static TintBy create(float duration, int deltaR, int deltaG, int deltaB) {
        TintBy action = new TintBy();
        action.init(duration, deltaR, deltaG, deltaB);
        return action;
    }

    /**
     * Reads "duration" and a "delta" object with integer r, g and b; deltas may be negative to
     * darken a channel.
     */
    public static TintBy deserialize(UIEntity target, JSONObject json) throws JSONException {
        final float duration = (float) json.getDouble("duration");

        final JSONObject delta = json.getJSONObject("delta");

        final int r = delta.getInt("r");
        final int g = delta.getInt("g");
        final int b = delta.getInt("b");

        return Action.setId(create(duration, r, g, b), json);
    }
}
