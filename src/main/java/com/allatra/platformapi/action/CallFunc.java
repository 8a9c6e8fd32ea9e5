package com.allatra.platformapi.action;

import com.allatra.director.Director;
import com.allatra.platformapi.uiinterfaces.UIEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instant action that sends a callback message for the target when started.
 *
 */
public class CallFunc extends ActionInstant {
    private String _callback;

    protected final void init(String callback) {
        _callback = callback;
    }

    /**
     * Start the Action.
     * @param target The target we want to apply action.
     */
    @Override
    public void start(UIEntity target) {
        // The message is sent on start, not on step. Being instant, the action is then removed
        // after its first update.
        super.start(target);
        try {
            JSONObject jobj = new JSONObject();
            // The body sent to the Director for this target is {"callback": name}.
            jobj.put("callback", _callback);
            Director.getInstance().sendMessage(target, jobj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static CallFunc create(String callback) {
        CallFunc action = new CallFunc();
        action.init(callback);
        return action;
    }

    public static CallFunc deserialize(UIEntity target, JSONObject jobj) throws JSONException {
        // "callback" is required; a missing key throws JSONException.
        String callback = jobj.getString("callback");
        CallFunc action = create(callback);
        return Action.<CallFunc>setId(action, jobj);
    }
}
