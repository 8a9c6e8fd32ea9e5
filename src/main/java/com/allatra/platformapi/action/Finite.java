package com.allatra.platformapi.action;

public class Finite extends Action {
    protected float _duration;

    /**
     * get duration in seconds of the action
     * @Return duration in seconds of the action
     */
    public final float getDuration() {
        return _duration;
    }

    /**
     * returns a reversed action.
     * For example:
     * - The action will be x coordinates of 0 move to 100.
     * - The reversed action will be x of 100 move to 0.
     * - Will be useful on sequence action.
     */
    public Finite reverse() {
        // Actions that don't override this return null. Callers that cast the result must expect
        // it.
        return null;
    }
}
