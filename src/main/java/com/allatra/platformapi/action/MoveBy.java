package com.allatra.platformapi.action;

import com.allatra.platformapi.uiinterfaces.UIEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Moves an UIEntity object x,y units. You can specify the movement in coordinates using pixels.
 *
 */
public class MoveBy extends ActionInterval {

    /**
     * delta x coordinate.
     */
    protected float _deltaX;

    /**
     * delta y coordinate.
     */
    protected float _deltaY;

    /**
     * start x coordinate.
     */
    protected float _startPositionX;

    /**
     * start y coordinate.
     */
    protected float _startPositionY;

    /**
     * Not final, so MoveTo can override it to take a destination instead of a delta.
     */
    protected void init(float duration, float deltaX, float deltaY)
    {
        super.init(duration);
        _deltaX = deltaX;
        _deltaY = deltaY;
    }

    protected float getX() {
        return this._target.getX();
    }

    protected float getY() {
        return this._target.getY();
    }

    protected void setPosition(float x, float y) {
        // Coordinates are truncated to whole pixels, so 10.7 becomes 10.
        this._target.setPosition((int)x, (int)y);
    }

    // Converts coordinates given in percent of the parent's size to pixels.
    protected static Point convertToAndroidCoords(UIEntity target, float x, float y) {
        // Values are percentages of the parent's pixel size; a parent 400 px wide with x 25 gives
        // 100. The parent must be a UIEntity, or the cast fails.
        Point newCoords = new Point(0.0f, 0.0f);
        UIEntity parent = (UIEntity)target.getParent();

        float parentW = parent.getWidthInPx();
        float parentH = parent.getHeightInPx();

        newCoords.x = parentW / 100.0f * x;
        newCoords.y = parentH / 100.0f * y;

        return newCoords;
    }

    /**
     * Start the Action.
     * @param target The target we want to apply action.
     */
    @Override
    public void start(UIEntity target) {
        super.start(target);

        if (this._target != null)
        {
            // Movement is relative to the position the target has when it is started.
            _startPositionX = this.getX();
            _startPositionY = this.getY();
        }
    }

    /**
     * Change the position of the UIEntity.
     * @param time A value between 0 and 1.
     */
    @Override
    protected void update(float time) {
        // After stop clears the target, updates do nothing.
        if (this._target != null) {
            this.setPosition(_startPositionX + _deltaX * time, _startPositionY + _deltaY * time);
        }
    }

    public static MoveBy create(float duration, float deltaX, float deltaY) {
        MoveBy moveBy = new MoveBy();
        moveBy.init(duration, deltaX, deltaY);
        return moveBy;
    }

    public static MoveBy deserialize(UIEntity target, JSONObject jobj) throws JSONException {
        float duration = (float)jobj.getDouble("duration");

        JSONObject coordsJson = jobj.getJSONObject("coords");
        float x = (float)coordsJson.getDouble("x");
        float y = (float)coordsJson.getDouble("y");

        // Serialized coords are percentages of the parent's size, and the stored delta is in
        // pixels.
        Point newCoords = convertToAndroidCoords(target, x, y);
        MoveBy action = create(duration, newCoords.x, newCoords.y);

        return Action.<MoveBy>setId(action, jobj);
    }
}
