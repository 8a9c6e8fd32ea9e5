/*
 * Runs an inner action a set number of times within one interval whose duration is the inner
 * duration times the count. update maps overall progress onto the inner action's own 0..1 time and
 * restarts it at each boundary, while _total counts finished runs and decides isDone.
 */
package com.allatra.platformapi.action;

import com.allatra.platformapi.uiinterfaces.UIEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * You can use this Action to repeat a specific number of times an inner Action.
 *
 */
public class Repeat extends ActionInterval {

    protected int _times;

    protected Finite _innerAction;

    protected int _total;

    protected final void init(Finite action, int times) {
        super.init(action.getDuration() * times);
        _times = times;
        _innerAction = action;
        _total = 0;
    }

    @Override
    public void start(UIEntity target) {
        _total = 0;
        super.start(target);
        _innerAction.start(target);
    }

    @Override
    public void update(float time) {
        // Example with 3 runs: time 0.5 gives t 1.5, which passes 0 + 1, so the inner run ends at
        // 1, restarts, and gets 0.5.
        float t = time * this._times;

        if (t > _total + 1) {
            _innerAction.update(1.0f);
            _total++;
            _innerAction.stop();
            _innerAction.start(this._target);

            if (_total == this._times)
                _innerAction.update(0);
            else
                _innerAction.update(Math.min(t - _total, 1));
        } else {
            float r = t%1;

            // At the clamped final time the count reaches _times here; for example, t 3 with
            // _total 2 goes to the else branch, so isDone turns true.
            if (time == 1) {
                r = 1;
                _total++;
            }

            this._innerAction.update( (r>1) ? 1 :  r );
        }
    }

    @Override
    public boolean isDone() {
        return _total == _times;
    }

    public static Repeat create(Finite action, int times) {
        Repeat repeat = new Repeat();
        repeat.init(action, times);
        return repeat;
    }

    public static Repeat deserialize(UIEntity target, JSONObject jobj) throws JSONException {
        JSONObject innerActionJson = jobj.getJSONObject("innerAction");
        Finite innerAction = (Finite)ActionFactory.create(innerActionJson, target);

        int times = jobj.getInt("times");

        Repeat action = create(innerAction, times);
        return Action.<Repeat>setId(action, jobj);
    }
}
