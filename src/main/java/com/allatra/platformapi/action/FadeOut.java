package com.allatra.platformapi.action;

import com.allatra.platformapi.uiinterfaces.UIEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fade out the entity, it will change the alpha value from 1 to 0 in a period of time.
 *
 */
public class FadeOut extends ActionInterval {
    /**
     * Change the opacity value of the UIEntity
     * @param time A value between 0 and 1.
     */
    @Override
    public void update(float time) {
        // Alpha falls from 1 to 0 with progress, whatever the current alpha is. Time 0.25 gives
        // 0.75.
        this._target.setAlpha(1 - time);
    }

    /**
     * @return FadeIn will be returned.
     */
    @Override
    public Finite reverse() {
        // The reverse keeps the same duration.
        return FadeIn.create(this.getDuration());
    }

    public static FadeOut create(float duration) {
        FadeOut action = new FadeOut();
        action.init(duration);
        return action;
    }

    public static FadeOut deserialize(UIEntity target, JSONObject jobj) throws JSONException {
        float duration = (float)jobj.getDouble("duration");
        FadeOut action = create(duration);
        return Action.<FadeOut>setId(action, jobj);
    }
}
