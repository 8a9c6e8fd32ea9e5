package com.allatra.platformapi.action;

import com.allatra.platformapi.uiinterfaces.UIEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The action provides some incredible ease functions,
 * which will give your interactions more coolest effects.
 *
 */
public class EaseOut extends EaseRateAction {
    @Override
    public void update(float time) {
        // Uses the inverse exponent. With rate 2, time 0.25 gives 0.5, so the motion starts fast
        // and slows near the end.
        this._other.update((float)Math.pow(time, 1 / this._rate));
    }

    /**
     * Return the reverse of EaseOut: the inner action reversed, with the inverse rate.
     * @return EaseOut.
     */
    @Override
    public Finite reverse() {
        return EaseOut.create((ActionInterval) this._other.reverse(), 1 / this._rate);
    }

    /**
     *
     * @param action The action needs to be associated.
     * @param rate The ratio of Ease function .
     * @return The associated Action.
     */
    public static EaseOut create(ActionInterval action, float rate) {
        EaseOut easeOut = new EaseOut();
        easeOut.init(action, rate);
        return easeOut;
    }

    /**
     * As in EaseIn, "other" must deserialize to an ActionInterval and "rate" is required.
     */
    public static EaseOut deserialize(UIEntity target, JSONObject jobj) throws JSONException {
        JSONObject otherJson = jobj.getJSONObject("other");
        Action other = ActionFactory.create(otherJson, target);
        float rate = (float)jobj.getDouble("rate");

        EaseOut action = create((ActionInterval)other, rate);
        return Action.<EaseOut>setId(action, jobj);
    }
}
