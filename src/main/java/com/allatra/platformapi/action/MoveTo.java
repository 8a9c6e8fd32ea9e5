/*
 * Moves an entity to a fixed pixel position. At start it works out the offset that MoveBy should
 * apply, then reuses MoveBy's update.
 */
package com.allatra.platformapi.action;

import com.allatra.platformapi.uiinterfaces.UIEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Moves an UIEntity object to a specific position.
 *
 */
public class MoveTo extends MoveBy {

    protected float _endPositionX;
    protected float _endPositionY;

    @Override
    protected final void init(float duration, float toPositionX, float toPositionY) {
        // Calls ActionInterval's one-argument init, so the deltas stay unset until start.
        super.init(duration);

        _endPositionX = toPositionX;
        _endPositionY = toPositionY;
    }

    /**
     * Start the action,you need to know that the Target had move to somewhere.
     * -0 - 0 = -0;
     * 100 - 95 = 5;
     */
    @Override
    public void start(UIEntity target) {
        super.start(target);

        // The start position comes from MoveBy.start above; for example, x 95 moving toward 100
        // gives delta 5, and update at time 0.4 places x at 97.
        _deltaX = _endPositionX - _startPositionX;
        _deltaY = _endPositionY - _startPositionY;
    }

    public static MoveTo create(float duration, float toPositionX, float toPositionY) {
        MoveTo action = new MoveTo();
        action.init(duration, toPositionX, toPositionY);
        return action;
    }

    public static MoveTo deserialize(UIEntity target, JSONObject jobj) throws JSONException {
        float duration = (float)jobj.getDouble("duration");

        JSONObject coordsJson = jobj.getJSONObject("coords");
        float x = (float)coordsJson.getDouble("x");
        float y = (float)coordsJson.getDouble("y");

        // Coords are a percent of the parent's pixel size: a parent width of 400 and x 25 give 100
        // px.
        Point newCoords = convertToAndroidCoords(target, x, y);
        MoveTo action = create(duration, newCoords.x, newCoords.y);
        return Action.<MoveTo>setId(action, jobj);
    }
}
