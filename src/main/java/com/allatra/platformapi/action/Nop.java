/*
 * An interval action that only waits: it has no update of its own, so it changes nothing on the
 * target until its duration passes, and a zero duration becomes 0.05 in init.
 */
package com.allatra.platformapi.action;

import com.allatra.platformapi.uiinterfaces.UIEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class Nop extends ActionInterval {
    public static Nop create(float duration) {
        Nop action = new Nop();
        action.init(duration);
        return action;
    }

    public static Nop deserialize(UIEntity target, JSONObject jobj) throws JSONException {
        float duration = (float)jobj.getDouble("duration");
        Nop action = create(duration);
        return Action.<Nop>setId(action, jobj);
    }
}
