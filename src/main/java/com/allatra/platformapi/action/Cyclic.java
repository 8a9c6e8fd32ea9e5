package com.allatra.platformapi.action;

import com.allatra.platformapi.uiinterfaces.UIEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Continues to execute the inner action without stopping for a period of time.
 *
 */
public class Cyclic extends ActionInterval {
    protected ActionInterval _innerAction;

    /**
     * Never reports done, so ActionManager keeps it until it is removed by id or the list is
     * cleared.
     */
    @Override
    public boolean isDone() {
        return false;
    }

    /**
     *
     * @param action The inner action (With specific duration).
     */
    protected final void init(ActionInterval action) {
        // Does not call super.init; all timing comes from the inner action.
        _innerAction = action;
    }

    @Override
    public void start(UIEntity target) {
        super.start(target);
        _innerAction.start(target);
    }

    /**
     * Call the inner action without stopping for a period of time.
     * @param dt
     */
    @Override
    public void step(float dt) {
        // Drives the inner action directly instead of calling super.step, so this action's own
        // elapsed time never advances.
        _innerAction.step(dt);

        // Once the inner action finishes, it is restarted on the same target and stepped on by its
        // overshoot in the same frame, so no frame passes idle.
        if (_innerAction.isDone()) {
            float diff = _innerAction.getElapsed() - _innerAction.getDuration();
            _innerAction.start(_target);
            // to prevent jerk: the first step after start applies time 0, the next one the overshoot.
            _innerAction.step(0);
            _innerAction.step(diff);
        }
    }

    /**
     * @return A Cyclic containing the inner action reverse.
     */
    @Override
    public Finite reverse() {
        return Cyclic.create((ActionInterval) _innerAction.reverse());
    }

    public static Cyclic create(ActionInterval action) {
        Cyclic ret = new Cyclic();
        ret.init(action);
        return ret;
    }

    public static Cyclic deserialize(UIEntity target, JSONObject jobj) throws JSONException
    {
        JSONObject actionJson = jobj.getJSONObject("innerAction");
        // The inner action must deserialize to an ActionInterval; the cast fails otherwise.
        ActionInterval innerAction = (ActionInterval)ActionFactory.create(actionJson, target);
        Cyclic action = create(innerAction);

        return Action.<Cyclic>setId(action, jobj);
    }
}
