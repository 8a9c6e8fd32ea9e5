/*
 * Runs two finite actions at the same time on one target, for as long as the longer of them. init
 * pads the shorter action with a Sequence that ends in a Nop for the missing time. Both children
 * then have the same duration and can be given the same progress value on every update. start and
 * stop are forwarded to both children, and longer lists are built by nesting pairs from left to
 * right.
 */
package com.allatra.platformapi.action;

import com.allatra.platformapi.uiinterfaces.UIEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Spawn extends ActionInterval {
    protected Finite _one;
    protected Finite _two;

    protected void init(Finite action1, Finite action2) {
        float d1 = action1.getDuration();
        float d2 = action2.getDuration();

        super.init(Math.max(d1, d2));

        this._one = action1;
        this._two = action2;

        // Example: with durations 2 and 5, the first becomes Sequence(first, Nop(3)), which
        // finishes at progress 0.4 and then idles. Equal durations need no padding.
        if (d1 > d2) {
            this._two = Sequence.create(action2, Nop.create(d1 - d2));
        } else if (d1 < d2) {
            this._one = Sequence.create(action1, Nop.create(d2 - d1));
        }
    }

    @Override
    public void start(UIEntity target) {
        super.start(target);
        _one.start(target);
        _two.start(target);
    }

    @Override
    public void stop() {
        super.stop();
        _one.stop();
        _two.stop();
    }

    @Override
    public void update(float time) {
        if (this._one != null) {
            this._one.update(time);
        }

        if (this._two != null) {
            this._two.update(time);
        }
    }

    public static Spawn create(Finite actionOne, Finite actionTwo) {
        Spawn spawn = new Spawn();
        spawn.init(actionOne, actionTwo);
        return spawn;
    }

    /**
     * A single action is returned as it is, not wrapped in a Spawn, and an empty array fails on
     * actions[0].
     */
    public static Finite create(Finite[] actions) {
        Finite prev = actions[0];

        for (int i = 1; i < actions.length; i++) {
            prev = create(prev, actions[i]);
        }

        return prev;
    }

    /**
     * Each innerActions entry is built by ActionFactory for the same target and must be a Finite,
     * or the cast throws ClassCastException.
     */
    public static Finite deserialize(UIEntity target, JSONObject json) throws JSONException {
        JSONArray innerActions = json.getJSONArray("innerActions");

        Finite[] actions = new Finite[innerActions.length()];

        for (int i = 0; i < innerActions.length(); i++) {
            final JSONObject row = innerActions.getJSONObject(i);
            final Finite innerAction = (Finite) ActionFactory.create(row, target);
            actions[i] = innerAction;
        }

        return Action.setId(create(actions), json);
    }
}
