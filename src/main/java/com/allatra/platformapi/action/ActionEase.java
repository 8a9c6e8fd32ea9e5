/*
 * Wraps another interval action so that an easing subclass can reshape its time. The wrapper takes
 * the inner action's duration, forwards start and stop to it, and passes the update time straight
 * through unless a subclass changes it.
 */
package com.allatra.platformapi.action;

import com.allatra.platformapi.uiinterfaces.UIEntity;

/**
 * This class associates Ease function with other kind of Action.
 *
 */
public class ActionEase extends ActionInterval {
    protected ActionInterval _other;

    protected final void init(ActionInterval action) {
        super.init(action.getDuration());
        _other = action;
    }

    @Override
    public void start(UIEntity target) {
        super.start(target);
        // Uses _target, which super.start has just set, so the inner action works on the same
        // entity.
        _other.start(_target);
    }

    @Override
    public void stop() {
        _other.stop();
        super.stop();
    }

    @Override
    public void update(float time) {
        _other.update(time);
    }

    /**
     * Return the reverse of ActionEase.
     * @return Finite
     */
    @Override
    public Finite reverse() {
        return ActionEase.create((ActionInterval) _other.reverse());
    }

    public static ActionEase create(ActionInterval action) {
        ActionEase easeAction = new ActionEase();
        easeAction.init(action);
        return easeAction;
    }
}
