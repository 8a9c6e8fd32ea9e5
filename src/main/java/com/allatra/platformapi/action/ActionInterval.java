package com.allatra.platformapi.action;

import com.allatra.platformapi.uiinterfaces.UIEntity;

public class ActionInterval extends Finite {
    private float _elapsed;

    private boolean _isFirstTick = true;

    protected final void init(float duration) {
        this._duration = duration;

        // prevent division by 0
        if (this._duration == 0) {
            this._duration = .05f;
        }

        _elapsed = 0;
        _isFirstTick = true;
    }

    public float getElapsed()
    {
        return _elapsed;
    }

    /**
     *
     * @return True if the action has finished.
     */
    @Override
    public boolean isDone() {
        // Strictly greater, so the last progress value is applied once before removal. With
        // duration 1 and dt 0.5, the frames apply 0, 0.5, 1 and 1, and only the fourth reports
        // done.
        return _elapsed > _duration;
    }

    /**
     * IntervalAction need to update the _elapsed time.
     * @param target The target we want to apply action.
     */
    @Override
    public void start(UIEntity target) {
        super.start(target);
        _elapsed = 0;
        _isFirstTick = true;
    }

    @Override
    public void step(float dt)
    {
        // The first step after start ignores dt and applies time 0, so the action begins from its
        // start state even after a long frame.
        if (_isFirstTick)
        {
            _isFirstTick = false;
            _elapsed = 0;
        }
        else
        {
            _elapsed += dt;
        }

        // Progress is clamped to 1 once elapsed passes the duration.
        this.update((1 > _elapsed / this._duration) ? _elapsed / this._duration : 1f);
    }
}
