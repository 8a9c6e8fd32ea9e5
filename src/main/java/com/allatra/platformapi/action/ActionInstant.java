package com.allatra.platformapi.action;

/**
 * Finishes on its first step. isDone is always true, so ActionManager drops it after one update.
 */
public class ActionInstant extends Finite {
    /**
     * @return True if the action has finished.
     */
    @Override
    public boolean isDone() {
        return true;
    }

    /**
     * Applies the action at once.
     * @param dt
     */
    @Override
    public void step(float dt) {
        // dt is ignored and the effect is applied in full at once.
        update(1);
    }

    /**
     * Called once per frame. time a value between 0 and 1.
     */
    @Override
    public void update(float time) {
        // ignore
    }
}
