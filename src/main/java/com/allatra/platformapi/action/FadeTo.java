/*
 * Fades an entity's alpha from whatever it is when the action starts to a fixed opacity,
 * interpolating linearly over the duration.
 */
package com.allatra.platformapi.action;

import com.allatra.platformapi.uiinterfaces.UIEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fade the entity to a specific alpha value.
 *
 */
public class FadeTo extends ActionInterval {
    protected float _toOpacity;
    protected float _fromOpacity;

    protected final void init(float duration, float opacity) {
        super.init(duration);
        _toOpacity = opacity;
    }

    @Override
    public void start(UIEntity target) {
        super.start(target);
        // Read at start rather than at creation, so a restarted action fades from the current
        // alpha.
        _fromOpacity = target.getAlpha();
    }

    @Override
    public void update(float time) {
        // Example: from 0.2 to 1.0 at time 0.5 gives 0.2 + 0.8 * 0.5 = 0.6.
        this._target.setAlpha(_fromOpacity + (_toOpacity - _fromOpacity) * time);
    }

    public static FadeTo create(float duration, float opacity) {
        FadeTo action = new FadeTo();
        action.init(duration, opacity);
        return action;
    }

    public static FadeTo deserialize(UIEntity target, JSONObject jobj) throws JSONException {
        float duration = (float)jobj.getDouble("duration");
        float toOpacity = (float)jobj.getDouble("toOpacity");
        FadeTo action = create(duration, toOpacity);
        return Action.<FadeTo>setId(action, jobj);
    }
}
