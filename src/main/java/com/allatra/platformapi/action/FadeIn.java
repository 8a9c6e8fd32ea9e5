package com.allatra.platformapi.action;

import com.allatra.platformapi.uiinterfaces.UIEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fade in the entity, it will change the alpha value from 0 to 1 in a period of time.
 *
 */
public class FadeIn extends ActionInterval {
    /**
     * Change the opacity value of the UIEntity
     * @param time A value between 0 and 1.
     */
    @Override
    public void update(float time) {
        // Alpha equals progress, so it starts at 0 whatever the entity's current alpha is.
        this._target.setAlpha(time);
    }

    /**
     * @return FadeOut will be returned.
     */
    @Override
    public Finite reverse() {
        // The reverse keeps the same duration.
        return FadeOut.create(this.getDuration());
    }

    public static FadeIn create(float duration) {
        FadeIn action = new FadeIn();
        action.init(duration);
        return action;
    }

    public static FadeIn deserialize(UIEntity target, JSONObject jobj) throws JSONException {
        float duration = (float)jobj.getDouble("duration");
        FadeIn action = create(duration);
        return Action.<FadeIn>setId(action, jobj);
    }
}
