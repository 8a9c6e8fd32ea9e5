/*
 * Builds an action tree from JSON by reading its "type" string and handing the whole object to the
 * matching class's deserialize method. Container and easing types call back into create for their
 * nested objects, so one call can build a nested tree. The target passed in reaches every
 * deserializer, and some of them use it to convert percent or size values to pixels.
 */
package com.allatra.platformapi.action;

import com.allatra.platformapi.uiinterfaces.UIEntity;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActionFactory
{
    /**
     * Type names are matched exactly and case-sensitively against the JSON "type" value.
     */
    private static final String SEQUENCE = "Sequence";
    private static final String SPAWN = "Spawn";
    private static final String REPEAT = "Repeat";
    private static final String CYCLIC = "Cyclic";
    private static final String MOVE_BY = "MoveBy";
    private static final String MOVE_TO = "MoveTo";
    private static final String ROTATE_TO = "RotateTo";
    private static final String ROTATE_BY = "RotateBy";
    private static final String RESIZE_TO = "ResizeTo";
    private static final String RESIZE_BY = "ResizeBy";
    private static final String FADE_IN = "FadeIn";
    private static final String FADE_OUT = "FadeOut";
    private static final String FADE_TO = "FadeTo";
    private static final String EASE_IN = "EaseIn";
    private static final String EASE_OUT = "EaseOut";
    private static final String NOP = "Nop";
    private static final String SPEED = "Speed";
    private static final String CALL_FUNC = "CallFunc";
    private static final String SPRITE_SHEET_ANIMATION = "SpriteSheetAnimation";
    private static final String TINT_TO = "TintTo";
    private static final String TINT_BY = "TintBy";

    /**
     * Only static methods are used, so no instances are made.
     */
    private ActionFactory() {
    }

    /**
     * The target is the entity the action will run on; it is passed to each deserializer rather
     * than stored here.
     */
    public static Action create(JSONObject actionJson, UIEntity target) throws JSONException
    {
        Action action = null;
        // getString throws JSONException when "type" is missing, and that exception, like any from
        // a deserializer, goes to the caller.
        String type = actionJson.getString("type");

        // Branches are tested in order and the first equal name wins; for example
        // {"type":"FadeIn","duration":0.5,"id":3} reaches FadeIn.deserialize, which reads the
        // duration and the id.
        if(type.equals(SEQUENCE))
            action = Sequence.deserialize(target, actionJson);
        else if(type.equals(SPAWN))
            action = Spawn.deserialize(target, actionJson);
        else if(type.equals(REPEAT))
            action = Repeat.deserialize(target, actionJson);
        else if(type.equals(CYCLIC))
            action = Cyclic.deserialize(target, actionJson);
        else if(type.equals(MOVE_BY))
            action = MoveBy.deserialize(target, actionJson);
        else if(type.equals(MOVE_TO))
            action = MoveTo.deserialize(target, actionJson);
        else if(type.equals(ROTATE_TO))
            action = RotateTo.deserialize(target, actionJson);
        else if(type.equals(ROTATE_BY))
            action = RotateBy.deserialize(target, actionJson);
        else if(type.equals(RESIZE_TO))
            action = ResizeTo.deserialize(target, actionJson);
        else if(type.equals(RESIZE_BY))
            action = ResizeBy.deserialize(target, actionJson);
        else if(type.equals(FADE_IN))
            action = FadeIn.deserialize(target, actionJson);
        else if(type.equals(FADE_OUT))
            action = FadeOut.deserialize(target, actionJson);
        else if(type.equals(FADE_TO))
            action = FadeTo.deserialize(target, actionJson);
        else if(type.equals(EASE_IN))
            action = EaseIn.deserialize(target, actionJson);
        else if(type.equals(EASE_OUT))
            action = EaseOut.deserialize(target, actionJson);
        else if(type.equals(NOP))
            action = Nop.deserialize(target, actionJson);
        else if(type.equals(SPEED))
            action = Speed.deserialize(target, actionJson);
        else if(type.equals(CALL_FUNC))
            action = CallFunc.deserialize(target, actionJson);
        else if(type.equals(SPRITE_SHEET_ANIMATION))
            action = SpriteSheetAnimation.deserialize(target, actionJson);
        else if(type.equals(TINT_TO))
            action = TintTo.deserialize(target, actionJson);
        else if(type.equals(TINT_BY))
            action = TintBy.deserialize(target, actionJson);

        // Returns null when the type matches none of the names above; no exception is thrown for
        // an unknown type.
        return action;
    }
}
