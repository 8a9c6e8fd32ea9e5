/*
 * Plays a wrapped interval action faster or slower by scaling each time step before passing it on.
 * start, stop and isDone all delegate to the inner action, so the wrapper finishes exactly when
 * the inner action does. setSpeed can change the factor while the action runs.
 */
package com.allatra.platformapi.action;

import com.allatra.platformapi.uiinterfaces.UIEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class Speed extends Action {
    protected float _speed;
    /**
     * Null until init runs; isDone, start, stop and step all dereference it, so instances must
     * come from create.
     */
    protected ActionInterval _innerAction = null;

    @Override
    public boolean isDone() {
        return _innerAction.isDone();
    }

    public final void setSpeed(float speed) {
        _speed = speed;
    }

    public final float getSpeed() {
        return _speed;
    }

    protected final void init(ActionInterval action, float speed) {
        _innerAction = action;
        _speed = speed;
    }

    @Override
    public void start(UIEntity target) {
        super.start(target);
        _innerAction.start(target);
    }

    @Override
    public void stop() {
        _innerAction.stop();
        super.stop();
    }

    @Override
    public void step(float dt) {
        // Example: with speed 2, a step of 0.016 advances the inner action by 0.032; with speed
        // 0.5, by 0.008.
        _innerAction.step(_speed * dt);
    }

    public static Speed create(ActionInterval action, float speed) {
        Speed speedAction = new Speed();
        speedAction.init(action, speed);
        return speedAction;
    }

    /**
     * Besides the inner action and speed, this also requires an integer "tag", and getInt throws
     * JSONException when it is absent.
     */
    public static Speed deserialize(UIEntity target, JSONObject json) throws JSONException {
        final JSONObject innerActionJson = json.getJSONObject("innerAction");
        final ActionInterval innerAction = (ActionInterval) ActionFactory.create(innerActionJson, target);

        final float speed = (float) json.getDouble("speed");

        final int tag = json.getInt("tag");

        final Speed action = Action.setId(create(innerAction, speed), json);

        action.setTag(tag);

        return action;
    }
}
