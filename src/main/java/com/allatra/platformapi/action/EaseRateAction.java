package com.allatra.platformapi.action;

/**
 * Base class for Easing actions with rate parameters.
 *
 */
public class EaseRateAction extends ActionEase {
    protected float _rate;

    /**
     *
     * @param rate Associated ratio;
     */
    protected final void init(ActionInterval action, float rate) {
        super.init(action);
        this._rate = rate;
    }

    /**
     * Return the reverse of EaseRate.
     * @return Finite.
     */
    @Override
    public Finite reverse() {
        // Reverses the inner action and inverts the rate, so 2 becomes 0.5. The result is a plain
        // EaseRateAction; EaseIn and EaseOut override this to keep their curve.
        return EaseRateAction.create((ActionInterval) this._other.reverse(), 1 / this._rate);
    }

    public static EaseRateAction create(ActionInterval action, float rate) {
        EaseRateAction easeRateAction = new EaseRateAction();
        easeRateAction.init(action, rate);
        return easeRateAction;
    }
}
