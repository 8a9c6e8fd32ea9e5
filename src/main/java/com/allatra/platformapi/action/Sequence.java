/*
 * Runs two finite actions one after another on the same target, for the sum of their durations.
 * Longer lists are built by nesting pairs from left to right. start turns the first action's share
 * of the duration into a split point. update maps overall progress onto the local progress of
 * whichever child owns that part, starting and finishing the children as the boundary is crossed.
 * _last records which child ran on the previous update, and is -1 before the first one.
 */
package com.allatra.platformapi.action;

import com.allatra.platformapi.uiinterfaces.UIEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sequence extends ActionInterval {
    protected float _split;
    protected int _last;
    protected Finite[] _actions = new Finite[2];

    protected final void init(Finite actionOne, Finite actionTwo) {
        super.init(actionOne.getDuration() + actionTwo.getDuration());

        _actions[0] = actionOne;
        _actions[1] = actionTwo;
    }

    @Override
    public void start(UIEntity target) {
        super.start(target);
        if (_duration == 0.0f) {
            _split = 0;
        } else {
            // Example: child durations 1 and 3 give a total of 4 and a split of 0.25.
            _split = _actions[0].getDuration() / _duration;
        }
        _last = -1;
    }

    @Override
    public void stop() {
        _actions[0].stop();
        _actions[1].stop();
        super.stop();
    }

    @Override
    public void update(float t) {
        int found;
        float new_t;

        // Past the split, progress is rescaled into the second child: with a split of 0.25, t
        // 0.625 gives (0.625 - 0.25) / 0.75 = 0.5. A split of 1 means the second child has no
        // duration, so it is put at its end.
        if (t >= _split) {
            found = 1;
            if (_split == 1) {
                new_t = 1;
            } else {
                new_t = (t - _split) / (1 - _split);
            }
        } else {
            found = 0;
            if (_split != 0.0f) {
                new_t = t / _split;
            } else {
                new_t = 1;
            }
        }

        // If the very first update already falls past the split, for example after a large time
        // step, the first child is started, run to its end and stopped, so its effect is still
        // applied before the second child begins.
        if (_last == -1 && found == 1) {
            _actions[0].start(_target);
            _actions[0].update(1.0f);
            _actions[0].stop();
        }

        // When the active child changes, the previous one is driven to its end and stopped before
        // the next one starts, so no child is left partway.
        if (_last != found) {
            if (_last != -1) {
                _actions[_last].update(1.0f);
                _actions[_last].stop();
            }
            _actions[found].start(_target);
        }

        _actions[found].update(new_t);
        _last = found;
    }

    @Override
    public Finite reverse() {
        // Reversing swaps the order of the children as well as reversing each one.
        return Sequence.create(_actions[1].reverse(), _actions[0].reverse());
    }

    public static Sequence create(Finite actionOne, Finite actionTwo) {
        Sequence sequence = new Sequence();
        sequence.init(actionOne, actionTwo);
        return sequence;
    }

    /**
     * Folds from the left: [a, b, c] becomes Sequence(Sequence(a, b), c). A one-element array
     * returns that action unwrapped, and an empty array fails on actions[0].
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
