/*
 * Plays a sprite-sheet animation on an image target by moving its viewport to successive
 * rectangles of the sheet. Animation holds the frame rectangles read from JSON, together with the
 * duration of one loop and a loop count. init sets the action's duration to loops times the loop
 * duration and precomputes, for each frame, the fraction of a loop at which it should appear.
 * update turns overall progress into a loop number and a position within that loop. It resets the
 * frame cursor when a new loop begins and shows at most one new frame per call.
 */
package com.allatra.platformapi.action;

import com.allatra.platformapi.drawingapi.Image;
import com.allatra.platformapi.uiinterfaces.IImage;
import com.allatra.platformapi.uiinterfaces.UIEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpriteSheetAnimation extends ActionInterval {

    static class TextureFrameData {
        public SpriteFrame[] frames;
    }

    static class SpriteFrame {
        public Rect frame;
        public boolean rotated;
    }

    static class Rect {
        public int x;
        public int y;
        public int width;
        public int height;

        public Rect(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * The frames, the duration of one loop and the number of loops.
     */
    static class Animation {
        private TextureFrameData _textureFrameData;
        private float _duration;
        private int _loops;

        public Animation(TextureFrameData textureFrameData, float duration, int loops) {
            _textureFrameData = textureFrameData;
            _duration = duration;
            _loops = loops;
        }

        public final TextureFrameData getTextureFrameData() {
            return _textureFrameData;
        }

        public final float getDuration() {
            return _duration;
        }

        public final int getLoops() {
            return _loops;
        }

        public final int getFramesCount() {
            return _textureFrameData.frames.length;
        }

        /**
         * Expects textureFrameData.frames as an array of objects, each holding frame {x, y, w, h}
         * and rotated, plus top-level duration and loops; every key is required, and a missing one
         * makes the getters throw JSONException.
         */
        public static Animation deserialize(JSONObject json) throws JSONException {
            final JSONObject textureFrameDataJson = json.getJSONObject("textureFrameData");

            final JSONArray framesJson = textureFrameDataJson.getJSONArray("frames");

            final SpriteFrame[] frames = new SpriteFrame[framesJson.length()];

            for (int i = 0; i < frames.length; i++) {
                final JSONObject frame = framesJson.getJSONObject(i);

                final JSONObject rect = frame.getJSONObject("frame");

                final int x = rect.getInt("x");
                final int y = rect.getInt("y");
                final int w = rect.getInt("w");
                final int h = rect.getInt("h");

                final boolean rotated = frame.getBoolean("rotated");

                final SpriteFrame spriteFrame = new SpriteFrame();
                spriteFrame.frame = new Rect(x, y, w, h);
                spriteFrame.rotated = rotated;

                frames[i] = spriteFrame;
            }

            final TextureFrameData textureFrameData = new TextureFrameData();
            textureFrameData.frames = frames;

            final float duration = (float) json.getDouble("duration");
            final int loops = json.getInt("loops");

            return new Animation(textureFrameData, duration, loops);
        }
    }

    protected Animation _animation;
    protected SpriteFrame[] _frames;
    /**
     * _nextFrame is the index of the next frame to show, and _executedLoops is the highest loop
     * index entered so far.
     */
    protected int _nextFrame = 0;
    protected int _executedLoops = 0;
    /**
     * _splitTimes[i] is the fraction of one loop at which frame i is due.
     */
    protected float[] _splitTimes;

    protected void init(Animation animation) {
        _animation = animation;

        final float singleDuration = _animation.getDuration();
        super.init(_animation.getLoops() * singleDuration);

        final int framesCount = _animation.getFramesCount();
        _splitTimes = new float[framesCount];
        // Example: 4 frames in a 2-second loop give an interval of 0.5, fire times 0, 0.5, 1 and
        // 1.5, and split fractions 0, 0.25, 0.5 and 0.75.
        final float interval = singleDuration / framesCount;
        for (int i = 0; i < framesCount; i++) {
            final float fireTime = interval * i;
            _splitTimes[i] = 1 / singleDuration * fireTime;
        }

        _frames = _animation.getTextureFrameData().frames;
    }

    @Override
    public void start(UIEntity target) {
        super.start(target);
        // Resetting here lets the same action instance replay from its first frame when it is
        // started again.
        _nextFrame = 0;
        _executedLoops = 0;
    }

    @Override
    protected void update(float time) {
        // Example: with 3 loops, progress 0.5 becomes 1.5, which is loop 1 at position 0.5 within
        // the loop. At progress 1 no scaling happens, so any frame still pending can be shown.
        if (time < 1) {
            time *= _animation.getLoops();
            final int loopNumber = (int) time;

            if (loopNumber > _executedLoops) {
                _nextFrame = 0;
                _executedLoops = loopNumber;
            }

            time = time % 1;
        }

        // Only one frame advances per call, so if a step passes several split points, the
        // remaining frames appear one per later update.
        if (_nextFrame < _frames.length && time >= _splitTimes[_nextFrame]) {
            final Rect frame = _frames[_nextFrame].frame;
            // The target must implement IImage, or this cast throws ClassCastException.
            final IImage image = (IImage) _target;
            image.setViewPort(new Image.ViewPort(frame.x, frame.y, frame.width, frame.height));
            System.out.println("set frame: " + _nextFrame);
            _nextFrame++;
        }
    }

    public static SpriteSheetAnimation create(Animation animation) {
        SpriteSheetAnimation action = new SpriteSheetAnimation();
        action.init(animation);
        return action;
    }

    public static SpriteSheetAnimation deserialize(UIEntity target, JSONObject json) throws JSONException {
        final JSONObject animationJson = json.getJSONObject("animation");
        final Animation animation = Animation.deserialize(animationJson);

        return Action.setId(create(animation), json);
    }
}
