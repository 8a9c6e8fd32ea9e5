/*
 * Rotates a UI entity by a fixed number of degrees over a duration, relative to whatever rotation
 * it has when the action starts. create builds the action, deserialize reads "duration" and
 * "angle" from JSON, start records the starting angle, and each update sets the rotation to that
 * start plus the delta scaled by progress.
 */
package com.allatra.platformapi.action;

import com.allatra.platformapi.uiinterfaces.UIEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class RotateBy extends ActionInterval {
    protected float _startAngle;
    protected float _angle;

    protected void init(float duration, float deltaAngle) {
        super.init(duration);
        _angle = deltaAngle;
    }

    @Override
    public void start(UIEntity target) {
        super.start(target);
        _startAngle = target.getRotation();
    }

    @Override
    public void update(float time) {
        if (_target != null) {
            // Example: starting at 30 with a delta of 90, progress 0.5 gives a rotation of 75.
            _target.setRotation(_startAngle + _angle * time);
        }
    }

    public static RotateBy create(float duration, float deltaAngle) {
        RotateBy action = new RotateBy();
        action.init(duration, deltaAngle);
        return action;
    }

    public static RotateBy deserialize(UIEntity target, JSONObject json) throws JSONException {
        final float duration = (float) json.getDouble("duration");
        final float deltaAngle = (float) json.getDouble("angle");

        return Action.setId(RotateBy.create(duration, deltaAngle), json);
    }
}
