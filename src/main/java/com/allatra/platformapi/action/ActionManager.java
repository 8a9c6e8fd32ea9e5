package com.allatra.platformapi.action;

import android.util.Log;

import com.allatra.director.Director;
import com.allatra.platformapi.uiinterfaces.UIEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A manager in charge of storing and running Action.
 *
 */
public class ActionManager {
    private List<Action> _actions;

    private int _id;

    /**
     * A memory leak may happen because the action does not be removed from the container
     * when the target of action is destroyed.
     *
     */
    public ActionManager(int id) {
        _actions = new ArrayList<Action>();
        _id = id;
    }

    public final int getId()
    {
        return _id;
    }

    /**
     * Find the action that is associated with the tag value.
     * @param tag INVALID_TAG or a positive integer.
     * @return The Action.
     */
    public final Action getActionByTag(int tag) {
        // INVALID_TAG never matches, so untagged actions can't be found this way. The first match
        // wins.
        if (tag != Action.INVALID_TAG) {
            for (Action action : _actions) {
                if (action.getTag() == tag) {
                    return action;
                }
            }
        }

        return null;
    }

    /**
     * There is no guard for -1 here, so asking for -1 returns the first action that never received
     * an id.
     */
    public final Action getActionById(int id) {
        for (Action action : _actions) {
            if (action.getId() == id) {
                return action;
            }
        }

        return null;
    }

    /**
     * Run the action.
     * @param actionJson The serialized action that needs to be run.
     */
    public final void runAction(JSONObject actionJson, UIEntity target) {
        // A parse error is printed and swallowed, and nothing is added.
        try {
            Action action = ActionFactory.create(actionJson, target);
            runAction(action, target);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void runAction(Action action, UIEntity target)
    {
        // Added and started at once; its first step comes with the next update.
        _actions.add(action);
        action.start(target);
    }

    /**
     * Remove all the Actions.
     */
    public final void removeAllActions()
    {
        // Actions are dropped without their stop being called.
        _actions.clear();
    }

    public final void removeAction(int actionId)
    {
        // Only the first action with this id is removed.
        for (int i = 0; i < _actions.size(); ++i)
        {
            if (_actions.get(i).getId() == actionId)
            {
                _actions.remove(i);
                break;
            }
        }
    }

    /**
     * Associate the Action with one target.
     * @param target The target we want to apply action.
     */
    public final void associateWithTarget(UIEntity target) {
        if (target == null) {
            Log.e("allatra", "target is null. Can't associate an action with the target. Possible memory leak!");
        } else {
            ActionManager manager = this;

            // When the target is about to be removed, its actions are cleared and this manager is
            // unregistered from the Director.
            UIEntity.RemoveViewListener onRemove = new UIEntity.RemoveViewListener() {
                @Override
                public void onWillRemove(UIEntity view) {
                    removeAllActions();

                    Director.getInstance().unregisterActionManager(manager);
                }
            };

            target.addOnWillRemoveListener(onRemove);
        }
    }

    /**
     * Update the Action. This action should be called every frame.
     * @param dt The delta time.
     */
    public final void update(float dt) {
        // Finished actions are collected and removed after the loop. Removing inside the for-each
        // would throw ConcurrentModificationException. Finished actions are not stopped.
        List<Action> finishedActions = new ArrayList<Action>();
        for (Action action : _actions) {
            action.step(dt);
            if (action.isDone())
            {
                finishedActions.add(action);
            }
        }

        _actions.removeAll(finishedActions);
    }
}
