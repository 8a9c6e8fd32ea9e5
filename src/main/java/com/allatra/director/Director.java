/*
 * Keeps a process-wide list of action managers, drives them from a fixed-rate timer, and sends
 * JSON results back into a sender's web view as JavaScript calls. getInstance lazily builds the
 * single Director, and its constructor registers a manager with id 0. Lookup by id creates and
 * registers a manager when none matches. Tag and id searches scan managers in registration order
 * and return the first hit.
 */
package com.allatra.director;

import android.os.Handler;

import com.allatra.platformapi.action.Action;
import com.allatra.platformapi.action.ActionManager;
import com.allatra.platformapi.uiinterfaces.UIEntity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Director {
	private static Director _instance = null;

	public static Director getInstance() {
		if (_instance == null) {
			_instance = new Director();
		}
		return _instance;
	}

	private boolean _isStarted;
	private ArrayList<ActionManager> _actionManagers;

	private Director() {
		_isStarted = false;
		_actionManagers = new ArrayList<ActionManager>();
		registerActionManager(new ActionManager(0));
	}

	/**
	 * Delivers the message to the JavaScript callback named in its "callback" field.
	 */
	public void sendMessage(UIEntity sender, JSONObject message) throws JSONException {
		// The callback id is spliced into JavaScript, so it goes in bare only when numeric and is
		// quoted otherwise; a render API version above 1 selects the qq.Bridge entry point.
		String callbackID = toCallbackLiteral(message.getString("callback"));
		String code = "";
		if (sender.getRenderApiVersion() > 1) {
			code = "javascript:qq.Bridge.resultForCallback(" + callbackID + ",[" + message + "])";
		} else {
			code = "javascript:NativeBridge.resultForCallback(" + callbackID + ",[" + message + "])";
		}
		
	    sender.getWebView().loadUrl(code);
	}

	private static String toCallbackLiteral(String callbackID) {
		// For example "12" or "-3.5" stay as they are, while "cb7" becomes the JSON string literal
		// "cb7".
		if (callbackID.matches("-?\\d+(\\.\\d+)?")) {
			return callbackID;
		}
		return JSONObject.quote(callbackID);
	}

	public final ActionManager getActionManager(int id) {
		for (ActionManager manager : _actionManagers) {
			if (manager.getId() == id) {
				return manager;
			}
		}
		return createAndRegisterActionManager(id);
	}

	public final ActionManager createAndRegisterActionManager(int id) {
		ActionManager actionManager = new ActionManager(id);
		registerActionManager(actionManager);
		return actionManager;
	}

	public final void unregisterActionManager(ActionManager actionManager) {
		_actionManagers.remove(actionManager);
	}

	public final Action findActionWithTag(int tag) {
		for (ActionManager manager : _actionManagers) {
			Action action = manager.getActionByTag(tag);
			if (action != null)
				return action;
		}
		return null;
	}

	public final Action findActionWithId(int actionId) {
		for (ActionManager manager : _actionManagers) {
			Action action = manager.getActionById(actionId);
			if (action != null)
				return action;
		}
		return null;
	}

	/**
	 * Calling start again does nothing. The Handler binds to the calling thread's Looper, so each
	 * 33 ms timer tick posts the update onto that thread rather than running it on the timer
	 * thread.
	 */
	public final void start() {
		if (!_isStarted) {
			final Handler handler = new Handler();
			Timer timer = new Timer();
			
			final Director director = this;
			TimerTask doAsynchronousTask = new TimerTask() {

				long _lastUpdateTime = 0;
				@Override
				public void run() {
					handler.post(new Runnable() {
						public void run() {
							long currTime = System.currentTimeMillis();
							long deltaTime = 0;
							// The first tick has no previous time and passes 0; later ticks pass
							// elapsed seconds, so ticks 33 ms apart give 0.033.
							if (_lastUpdateTime != 0) {
								deltaTime = currTime - _lastUpdateTime;
							}
							
							_lastUpdateTime = currTime;
							director.update(deltaTime / 1000F);
						}
					});
				}

			};
			timer.schedule(doAsynchronousTask, 0, 33);
			_isStarted = true;
		}
	}

	public final void update(float dt) {
		for (ActionManager manager : _actionManagers) {
			manager.update(dt);
		}
	}

	private final void registerActionManager(ActionManager manager) {
		_actionManagers.add(manager);
	}
}
