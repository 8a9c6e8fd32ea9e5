/*
 * Each public method builds an anonymous Call whose call() reads arguments from the request JSON
 * and starts one LiveSDK operation, with the Call itself as result listener. run parses the
 * request, keeps its callback id and invokes call. Answers are built in answer as an ordered map
 * and serialized by the class's Gson. Gson keeps nulls and turns Dates into millisecond numbers.
 * The JSON is then parsed back into a JSONObject for the Handler.
 */
package com.allatra.platformapi;

import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.telvolor.android.livesdk.LiveSDK;
import com.telvolor.android.livesdk.LiveSDKException;
import com.telvolor.android.livesdk.LiveSDKOnLeftSessionListener;
import com.telvolor.android.livesdk.LiveSDKResultListener;
import com.telvolor.android.livesdk.LiveSDKTarget;
import com.telvolor.android.livesdk.SessionRequest;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live lessons through LiveSDK. Each call takes {"callback": id, ...arguments} and answers on
 * JavaBridge.VOIP_CALLBACK with {"callback": id, "result": ...} or, on failure,
 * {"callback": id, "code": ..., "message": ...}. Dates travel as milliseconds.
 */
public class VoipAPI {

	private Handler mHandler;

	/**
	 * serializeNulls keeps a null result as "result": null, so a Void success still shows the
	 * result key instead of answering only the callback id.
	 */
	private final Gson gson = new GsonBuilder().serializeNulls()
			.registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
				@Override
				public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
					// Milliseconds since the epoch, the same form optDate reads back.
					return new JsonPrimitive(src.getTime());
				}
			}).create();

	/**
	 * The context is not kept; methods that need one take it as an argument.
	 */
	public VoipAPI(Context context, Handler handler) {
		mHandler = handler;
	}

	/**
	 * One request from the page: call() starts the LiveSDK method with this as its listener.
	 */
	private abstract class Call<T> implements LiveSDKResultListener<T> {
		JSONObject json;
		/**
		 * Kept as Object, so a numeric or string id goes back in the JSON type it came in.
		 */
		private Object callback;

		abstract void call() throws JSONException, LiveSDKException;

		void run(String jsonString) {
			try {
				json = new JSONObject(jsonString);
				// A missing callback throws JSONException before call(), so such a request is
				// logged and never answered.
				callback = json.get("callback");
				call();
			} catch (JSONException | IllegalArgumentException e) {
				e.printStackTrace();
			} catch (LiveSDKException e) {
				// LiveSDK errors thrown synchronously are answered like asynchronous failures.
				onFailure(e);
			}
		}

		@Override
		public void onSuccess(T result) {
			answer("result", result);
		}

		@Override
		public void onFailure(LiveSDKException exception) {
			// Code and message take the place of result, so the page can tell a failure by which
			// keys it gets.
			answer("code", exception.getCode(), "message", exception.getMessage());
		}

		/**
		 * Arguments come in key, value pairs. For ("code", 5, "message", "x") the map holds
		 * callback, code and message in that order.
		 */
		void answer(Object... keysAndValues) {
			Map<Object, Object> answer = new LinkedHashMap<>();
			answer.put("callback", callback);
			for (int i = 0; i < keysAndValues.length; i += 2)
				answer.put(keysAndValues[i], keysAndValues[i + 1]);
			try {
				// The round trip through Gson turns SDK objects such as SessionRequest and Date
				// lists into plain JSON before org.json parses it. A parse failure is logged and
				// the page gets no answer.
				mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.VOIP_CALLBACK, new JSONObject(gson.toJson(answer))));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Date optDate(String key) throws JSONException {
			// An absent key gives null; a present value that isn't a number throws JSONException.
			return json.has(key) ? new Date(json.getLong(key)) : null;
		}
	}

	/** {"callback", "target": "SANDBOX" (default) or "PRODUCTION"} */
	public void initialize(final Context context, String jsonString) {
		new Call<Void>() {
			@Override void call() throws LiveSDKException {
				// valueOf is case-sensitive, so "sandbox" fails with IllegalArgumentException.
				// Success is answered synchronously because initialize takes no listener.
				LiveSDK.initialize(context, LiveSDKTarget.valueOf(json.optString("target", "SANDBOX")));
				onSuccess(null);
			}
		}.run(jsonString);
	}

	/** {"callback", "clientId", "learnerId", "hmac"} */
	public void authorize(String jsonString) {
		new Call<Void>() {
			@Override void call() {
				// Absent arguments are passed on as null.
				LiveSDK.getInstance().authorize(json.optString("clientId", null), json.optString("learnerId", null),
						json.optString("hmac", null), this);
			}
		}.run(jsonString);
	}

	/** {"callback"}; result: whether a learner is authorized on this device */
	public void isAuthorized(String jsonString) {
		new Call<String>() {
			@Override void call() {
				LiveSDK.getInstance().getAuthorizedLearnerId(this);
			}

			// Replaces the learner id with a boolean, so the page learns only whether someone is
			// authorized, not who.
			@Override public void onSuccess(String learnerId) {
				answer("result", learnerId != null);
			}
		}.run(jsonString);
	}

	/** {"callback"} */
	public void deauthorize(String jsonString) {
		new Call<Void>() {
			@Override void call() {
				LiveSDK.getInstance().deauthorize(this);
			}
		}.run(jsonString);
	}

	/** {"callback"}; result: array of times */
	public void getNextAvailableTimes(String jsonString) {
		new Call<ArrayList<Date>>() {
			@Override void call() {
				LiveSDK.getInstance().getNextAvailableTimes(this);
			}
		}.run(jsonString);
	}

	/** {"callback", "learnerName", "lessonId", "sessionStartAt", "learnerPhotoUrl", "hmac"}; result: the session request */
	public void createSessionRequest(String jsonString) {
		new Call<SessionRequest>() {
			@Override void call() throws JSONException {
				// sessionStartAt is in milliseconds since the epoch and is passed as null when
				// absent.
				LiveSDK.getInstance().createSessionRequest(json.optString("learnerName", null), json.optString("lessonId", null),
						optDate("sessionStartAt"), json.optString("learnerPhotoUrl", null), json.optString("hmac", null), this);
			}
		}.run(jsonString);
	}

	/** {"callback", "sessionRequestId"}; result: the session request */
	public void cancelSessionRequest(String jsonString) {
		new Call<SessionRequest>() {
			@Override void call() {
				LiveSDK.getInstance().cancelSessionRequest(json.optString("sessionRequestId", null), this);
			}
		}.run(jsonString);
	}

	/** {"callback", "sessionRequestId" (default: the latest)}; result: the session request */
	public void getSessionRequest(String jsonString) {
		new Call<SessionRequest>() {
			@Override void call() {
				LiveSDK.getInstance().getSessionRequest(json.optString("sessionRequestId", null), this);
			}
		}.run(jsonString);
	}

	/**
	 * {"callback", "sessionRequestId", "lessonLocale": "en_US" (optional)}. Answers once the meeting
	 * is joined, and again with "initialTime", "timeRemaining" and "sessionRequestId" when the learner
	 * leaves it.
	 */
	public void startSession(String jsonString) {
		new Call<Void>() {
			@Override void call() {
				String locale = json.optString("lessonLocale", null);
				// The same Call answers twice under one callback id: first the join result, later
				// the leave details. The page must keep the id after the first answer.
				LiveSDK.getInstance().startSession(json.optString("sessionRequestId", null),
						locale == null ? null : Locale.forLanguageTag(locale.replace('_', '-')), this,
						new LiveSDKOnLeftSessionListener() {
							@Override
							public void onLeftSession(Long initialTime, Long timeRemaining, String sessionRequestId) {
								answer("initialTime", initialTime, "timeRemaining", timeRemaining,
										"sessionRequestId", sessionRequestId);
							}
						});
			}
		}.run(jsonString);
	}

	/** {"callback"}; result: whether a session is being started */
	public void isStartingSession(String jsonString) {
		new Call<Boolean>() {
			@Override void call() {
				// Answered synchronously from the SDK state, with no listener.
				onSuccess(LiveSDK.getInstance().isStartingSession());
			}
		}.run(jsonString);
	}

	/**
	 * {"callback", "sessionRequestId", "callQuality" (optional) and "teacherHelpfulness": "POOR", "OKAY"
	 * or "GREAT", "teacherWasUnderstandable": boolean}; result: the session request
	 */
	public void sendSessionFeedback(String jsonString) {
		new Call<SessionRequest>() {
			@Override void call() throws JSONException {
				LiveSDK.getInstance().sendSessionFeedback(json.optString("sessionRequestId", null),
						json.has("callQuality") ? SessionRequest.CallQuality.valueOf(json.getString("callQuality")) : null,
						json.getBoolean("teacherWasUnderstandable"),
						SessionRequest.TeacherHelpfulness.valueOf(json.getString("teacherHelpfulness")), this);
			}
		}.run(jsonString);
	}

	/** {"callback", "timeToClose" (optional)}; opens the audio/video test screen */
	public void startAudioVideoTest(final Context context, String jsonString) {
		new Call<Void>() {
			@Override void call() throws JSONException {
				// timeToClose is in milliseconds since the epoch. Success is answered as soon as
				// the activity is asked to start, not when the test ends.
				LiveSDK.getInstance().startAudioVideoTestActivity(context, optDate("timeToClose"));
				onSuccess(null);
			}
		}.run(jsonString);
	}
}
