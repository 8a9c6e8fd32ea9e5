/*
 * Rotates a UI entity to an absolute angle over a duration, taking the shorter way round. start
 * reduces the current rotation by whole turns, works out the difference to the destination and
 * folds it by one turn toward the short side. Each update then moves the rotation from that
 * reduced start along the difference, scaled by progress.
 */
package com.allatra.platformapi.action;

import com.allatra.platformapi.uiinterfaces.UIEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class RotateTo extends ActionInterval {
    protected float _startAngle;
    protected float _destinationAngle;
    protected float _diffAngle;

    protected final void init(float duration, float destinationAngle) {
        super.init(duration);
        _destinationAngle = destinationAngle;
    }

    @Override
    public void start(UIEntity target) {
        super.start(target);
        _startAngle = target.getRotation();

        // Java's % keeps the sign of the dividend, so 370 becomes 10 and -370 becomes -10.
        if (_startAngle > 0) {
            _startAngle = _startAngle % 360.0f;
        } else {
            _startAngle = _startAngle % -360.0f;
        }

        _diffAngle = _destinationAngle - _startAngle;

        // Example: a start of 10 and a destination of 350 give 340, which folds to -20, so the
        // entity turns 20 degrees backwards and ends at -10, the same heading as 350.
        if (_diffAngle > 180) {
            _diffAngle -= 360;
        }

        if (_diffAngle < -180) {
            _diffAngle += 360;
        }
    }

    @Override
    public void update(float time) {
        if (_target != null) {
            _target.setRotation(_startAngle + _diffAngle * time);
        }
    }

    public static RotateTo create(float duration, float destinationAngle) {
        RotateTo action = new RotateTo();
        action.init(duration, destinationAngle);
        return action;
    }

    public static RotateTo deserialize(UIEntity target, JSONObject json) throws JSONException {
        final float duration = (float) json.getDouble("duration");
        final float angle = (float) json.getDouble("angle");

        return Action.setId(create(duration, angle), json);
    }
}
