package com.allatra.platformapi.action;

import com.allatra.platformapi.uiinterfaces.UIEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every action: holds the target between start and stop, plus a tag and an id that both
 * stay -1 until set.
 */
public class Action {
    /**
     * Default Action tag, which indicates that it is invalid tag.
     */
    public static final int INVALID_TAG = -1;

    /**
     * Check if the action is done.
     */
    protected boolean _isDone;

    /**
     * To differentiate each Action.
     */
    protected int _tag = Action.INVALID_TAG;

    /**
     * To differentiate each Action.
     */
    protected int _id = Action.INVALID_TAG;

    /**
     * The target entity object that we want to apply some transformations to.
     */
    protected UIEntity _target;

    /**
     * Returns true if the action has finished.
     */
    public boolean isDone()
    {
        return _isDone;
    }

    /**
     * Returns a tag that is used to identify the action easily.
     * @return INVALID_TAG or a positive integer.
     */
    public final int getTag() {
        return _tag;
    }

    /**
     * Changes the tag that is used to identify the action easily.
     * @param tag INVALID_TAG or a positive integer.
     */
    public final void setTag(int tag) {
        _tag = tag;
    }

    /**
     * Returns an integer that is used to identify the action easily.
     * @return -1 or a positive integer.
     */
    public final int getId() {
        return _id;
    }

    /**
     * Changes the id that is used to identify the action easily.
     * @param id -1 or a positive integer.
     */
    public final void setId(int id) {
        _id = id;
    }

    // Called before the action will be removed from the runningActions.
    /**
     * Stop the Action.
     */
    public void stop() {
        // Subclass updates that check for a null target do nothing once this has run.
        _target = null;
    }

    // Called before asking the action to perform the effect on its target.
    /**
     * Start the Action.
     * @param target The target we want to apply action.
     */
    public void start(UIEntity target) {
        // Subclass overrides call this first, so _target is set before they read from it.
        _target = target;
    }

    /**
     * Apply the action based on time.
     * @param time A float number between 0 and 1.
     */
    protected void update(float time) {

    }

    // Called while ActionManager class is invoked, it will call the step function and change the state of the action,
    // if the state has been changed, it will call the update function.
    /**
     * Apply the action based on delta time.
     * @param dt A float number.
     */
    public void step(float dt) {

    }

    /**
     * Reads the required "id" field and returns the same action, so deserialize methods can end
     * with it. A missing key throws JSONException.
     */
    protected static <T extends Action> T setId(T action, JSONObject jobj) throws JSONException {
        action.setId(jobj.getInt("id"));
        return action;
    }
}
