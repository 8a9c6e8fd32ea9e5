package com.allatra.platformapi.action;

import com.allatra.platformapi.uiinterfaces.UIEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The action provides some incredible ease functions,
 * which will give your interactions more coolest effects.
 *
 */
public class EaseIn extends EaseRateAction {
    @Override
    public void update(float time) {
        // Progress is raised to the rate. With rate 2, time 0.5 gives 0.25, so the motion starts
        // slowly and catches up. Ends 0 and 1 stay fixed for positive rates.
        this._other.update((float)Math.pow(time, this._rate));
    }

    /**
     * Return the reverse of EaseIn: the inner action reversed, with the inverse rate.
     * @return EaseIn.
     */
    @Override
    public Finite reverse() {
        return EaseIn.create((ActionInterval) this._other.reverse(), 1 / this._rate);
    }

    /**
     *
     * @param action The action needs to be associated.
     * @param rate The ratio of Ease function .
     * @return The associated Action.
     */
    public static EaseIn create(ActionInterval action, float rate) {
        EaseIn easeIn = new EaseIn();
        easeIn.init(action, rate);
        return easeIn;
    }

    public static EaseIn deserialize(UIEntity target, JSONObject jobj) throws JSONException
    {
        JSONObject otherJson = jobj.getJSONObject("other");
        Action other = ActionFactory.create(otherJson, target);
        // "rate" is required, and "other" must deserialize to an ActionInterval.
        float rate = (float)jobj.getDouble("rate");

        EaseIn action = create((ActionInterval)other, rate);
        return Action.<EaseIn>setId(action, jobj);
    }
}
