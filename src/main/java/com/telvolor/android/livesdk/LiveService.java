/*
 * Runs named SDK operations on behalf of a caller and reports each outcome back through a
 * ResultReceiver. Each intent carries a methodName extra that onHandleIntent matches against the
 * constants below. The chosen private helper calls the REST API through a lazily built Retrofit
 * client, and every result becomes either RESULT_SUCCESS with a data Bundle or RESULT_FAILURE with
 * the LiveSDKException under CAUSE. Authorization, the SDK target, the lesson locale and the
 * latest session request id and type are kept in one private SharedPreferences namespace.
 * authorize must succeed before the other network operations, because ensureAuthorized and the
 * request interceptor both depend on the stored bearer token. startSession ties these together: it
 * stores the session state, then decrypts Zoom credentials with a key built from the stored client
 * id.
 */
package com.telvolor.android.livesdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import us.zoom.sdk.MeetingService;
import us.zoom.sdk.ZoomSDK;

public class LiveService extends BoundService {

    /**
     * Set by START_SESSION and consumed once by LEFT_SESSION, which sends to it and then clears
     * it. It lives on this service instance and not in preferences, so LEFT_SESSION reaches it
     * only while the instance that handled START_SESSION still holds it.
     */
    ResultReceiver onSessionEndedReceiver;
    /**
     * Each operation is a methodName value plus PARAM_ extra keys read from the intent and RET_
     * keys written into the success Bundle. Several operations share the same literal key, such as
     * sessionRequestId or sessionRequest.
     */
    static final String GET_LOCALE = "getLocale";
    static final String GET_LOCALE_RET_LOCALE = "locale";

    static final String AUTHORIZE = "authorize";
    static final String AUTHORIZE_PARAM_LEARNER_ID = "learnerId";
    static final String AUTHORIZE_PARAM_CLIENT_ID = "clientId";
    static final String AUTHORIZE_PARAM_HMAC = "hmac";

    static final String GET_AUTHORIZED_LEARNER_ID = "getAuthorizedLearnerId";
    static final String GET_AUTHORIZED_LEARNER_ID_RET_LEARNER_ID = "learnerId";

    static final String DEAUTHORIZE = "deauthorize";

    static final String GET_NEXT_AVAILABLE_TIMES = "getNextAvailableTimes";
    static final String GET_NEXT_AVAILABLE_TIMES_RET_DATES = "dates";

    static final String CREATE_SESSION_REQUEST = "createSessionRequest";
    static final String CREATE_SESSION_REQUEST_PARAM_LEARNER_NAME = "learnerName";
    static final String CREATE_SESSION_REQUEST_PARAM_LESSON_ID = "lessonId";
    static final String CREATE_SESSION_REQUEST_PARAM_SESSION_START_AT = "sessionStartAt";
    static final String CREATE_SESSION_REQUEST_PARAM_LEARNER_PHOTO_URL = "learnerPhotoUrl";
    static final String CREATE_SESSION_REQUEST_PARAM_HMAC = "hmac";
    static final String CREATE_SESSION_REQUEST_RET_SESSION_REQUEST = "sessionRequest";

    static final String GET_SESSION_REQUEST = "getSessionRequest";
    static final String GET_SESSION_REQUEST_PARAM_SESSION_REQUEST_ID = "sessionRequestId";
    static final String GET_SESSION_REQUEST_RET_SESSION_REQUEST = "sessionRequest";
    static final String GET_SESSION_REQUEST_RET_LOCALE = "locale";
    static final String GET_SESSION_REQUEST_RET_TOKEN = "token";
    static final String GET_SESSION_REQUEST_RET_VERSION = "version";

    static final String GET_SESSION_LESSON = "getSessionLesson";
    static final String GET_SESSION_LESSON_PARAM_SESSION_REQUEST_ID = "sessionRequestId";
    static final String GET_SESSION_LESSON_RET_LESSON = "lesson";

    static final String CANCEL_SESSION_REQUEST = "cancelSessionRequest";
    static final String CANCEL_SESSION_REQUEST_PARAM_SESSION_REQUEST_ID = "sessionRequestId";
    static final String CANCEL_SESSION_REQUEST_RET_SESSION_REQUEST = "sessionRequest";

    static final String SEND_SESSION_FEEDBACK = "sendSessionFeedback";
    static final String SEND_SESSION_FEEDBACK_PARAM_SESSION_REQUEST_ID = "sessionRequestId";
    static final String SEND_SESSION_FEEDBACK_PARAM_CALL_QUALITY = "callQuality";
    static final String SEND_SESSION_FEEDBACK_PARAM_TEACHER_WAS_UNDERSTANDABLE = "teacherWasUnderstandable";
    static final String SEND_SESSION_FEEDBACK_PARAM_TEACHER_HELPFULNESS = "teacherHelpfulness";
    static final String SEND_SESSION_FEEDBACK_RET_SESSION_REQUEST = "sessionRequest";

    static final String START_SESSION = "startSession";
    static final String START_SESSION_PARAM_SESSION_REQUEST_ID = "sessionRequestId";
    static final String START_SESSION_PARAM_LESSON_LOCALE = "lessonLocale";
    static final String START_SESSION_RET_ZOOM_API_KEY = "zoomAPIKey";
    static final String START_SESSION_RET_ZOOM_API_SECRET = "zoomAPISecret";
    static final String START_SESSION_RET_LEARNER_NAME = "learnerName";
    static final String START_SESSION_RET_MEETING_ID = "meetingId";
    static final String START_SESSION_RET_SESSION_TYPE = "sessionType";

    /**
     * Public, unlike most of the operation names, so code outside the package can send the intent
     * that ends a session.
     */
    public static final String LEFT_SESSION = "leftSession";
    static final String SEND_LEARNER_JOINED = "learnerJoined";
    static final String SEND_LEARNER_JOINED_PARAM_SESSION_REQUEST_ID = "sessionRequestId";

    /**
     * METHOD_NAME and RESULT_RECEIVER are read from every intent; CAUSE is the only key of a
     * failure Bundle.
     */
    static final String METHOD_NAME = "methodName";
    static final String CAUSE = "cause";
    /**
     * Result codes passed to ResultReceiver.send; a receiver tells success from failure by these
     * alone.
     */
    static final int RESULT_SUCCESS = 0;
    static final int RESULT_FAILURE = 1;
    static final String RESULT_RECEIVER = "resultReceiver";

    public static final String ON_SESSION_ENDED_RESULT_RECEIVER = "onSessionEndedResultReceiver";

    /**
     * Read from the intent only while no target is stored in preferences; once one is stored, this
     * extra is ignored.
     */
    static final String SDK_TARGET = "sdkTarget";

    private static final String LIVE_SERVICE_LABEL = "LiveService";
    /**
     * Namespace for every preference key below; deauthorize clears only the token, client id and
     * learner id and leaves the rest.
     */
    private static final String SHARED_PREFERENCES_NAMESPACE = "com.telvolor.android.livesdk.LiveService";
    private static final String LIVE_TOKEN_KEY = "liveToken";
    private static final String CLIENT_ID_KEY = "clientId";
    private static final String LEARNER_ID_KEY = "learnerId";
    private static final String LATEST_SESSION_REQUEST_ID_KEY = "latestSessionRequestId";
    private static final String LESSON_LOCALE_COUNTRY_KEY = "lessonLocaleCountry";
    private static final String LESSON_LOCALE_LANGUAGE_KEY = "lessonLocaleLanguage";
    private static final String SDK_TARGET_KEY = "sdkTarget";
    private static final String LATEST_SESSION_TYPE_KEY = "latestSessionType";

    /**
     * Built on first use with the target passed at that time and reused afterwards, so a later
     * target never changes the base URL of this instance.
     */
    private LiveAPIService _api;


    /**
     * This method is not the main thread, it runs in an IntentService. Decide what to do based on the supplied
     * methodName extra.
     * @param intent
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // The receiver may be absent; sendSuccess and sendFailure then do nothing, so the caller
        // gets no answer.
        ResultReceiver receiver = intent.getParcelableExtra(RESULT_RECEIVER);
        String methodName = intent.getStringExtra(METHOD_NAME);

        // A stored target takes priority over whatever the intent carries.
        LiveSDKTarget target = getSDKTarget(this);

        try {
            if (target == null) {
                target = (LiveSDKTarget) intent.getSerializableExtra(SDK_TARGET);
                if (target == null) throw new LiveSDKException.CheckedNullException("target was found in neither intent nor SharedPrefs.");
                // Persisting the target lets later intents omit the SDK_TARGET extra.
                storeSDKTarget(this, target);
            }

            // A missing method name ends here through the same failure path as a missing target,
            // before any branch compares it.
            Utils.ensureNonNull(methodName, target);

        } catch(LiveSDKException.CheckedNullException ce) {
            sendFailure(ce, receiver);
            return;
        }

        if(methodName.equals(AUTHORIZE)) {
            String clientId = intent.getStringExtra(AUTHORIZE_PARAM_CLIENT_ID);
            String learnerId = intent.getStringExtra(AUTHORIZE_PARAM_LEARNER_ID);
            String hmac = intent.getStringExtra(AUTHORIZE_PARAM_HMAC);

            try {
                Utils.ensureNonNull(clientId, learnerId, hmac);
                // authorize throws AlreadyAuthorizedException when a token is already stored, so a
                // second authorize without deauthorize fails.
                authorize(this, clientId, learnerId, hmac, target);
                sendSuccess(null, receiver);
            } catch(IOException ioe) {
                // Raw I/O failures are wrapped so that the receiver always gets a LiveSDKException
                // under CAUSE.
                sendFailure(new LiveSDKException.NetworkException(ioe), receiver);
            } catch(LiveSDKException lse) {
                sendFailure(lse, receiver);
            }
        } else if (methodName.equals(SEND_LEARNER_JOINED)) {
            // Fire-and-forget: the receiver is never called on this path, and exceptions are only
            // printed.
            String sessionRequestId = intent.getStringExtra(SEND_LEARNER_JOINED_PARAM_SESSION_REQUEST_ID);
            try {
                ensureAuthorized(this);
                getLiveAPIService(this, target).learnerJoinedSession(sessionRequestId).execute();
            } catch (LiveSDKException.UserNotAuthorizedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (LiveSDKException.CheckedNullException e) {
                e.printStackTrace();
            }
        }else if(methodName.equals(GET_LOCALE)) {
            Bundle b = new Bundle();
            // Needs no authorization; if no locale was ever stored, getLessonLocale returns a
            // Locale built from two empty strings.
            b.putSerializable(GET_LOCALE_RET_LOCALE, getLessonLocale(this));
            sendSuccess(b, receiver);
        } else if(methodName.equals(GET_AUTHORIZED_LEARNER_ID)) {
            Bundle b = new Bundle();
            // Null when nobody is authorized, and still reported as success.
            b.putString(GET_AUTHORIZED_LEARNER_ID_RET_LEARNER_ID, getAuthorizedLearnerId(this));
            sendSuccess(b, receiver);
        } else if(methodName.equals(DEAUTHORIZE)) {
            try {
                deauthorize(this);
                sendSuccess(null, receiver);
            } catch (LiveSDKException.DeauthorizationException de) {
                sendFailure(de, receiver);
            }
        } else if (methodName.equals(GET_NEXT_AVAILABLE_TIMES)) {
            try {
                ensureAuthorized(this);
                // Authorization is checked before any request is made, so an unauthorized caller
                // gets UserNotAuthorizedException without network traffic.
                ArrayList<Date> dates = getNextAvailableTimes(this, target);
                Bundle data = new Bundle();
                data.putSerializable(GET_NEXT_AVAILABLE_TIMES_RET_DATES, dates);
                sendSuccess(data, receiver);
            } catch(IOException ioe) {
                sendFailure(new LiveSDKException.NetworkException(ioe), receiver);
            } catch(LiveSDKException lse) {
                sendFailure(lse, receiver);
            }
        } else if (methodName.equals(CREATE_SESSION_REQUEST)) {
            String learnerName = intent.getStringExtra(CREATE_SESSION_REQUEST_PARAM_LEARNER_NAME);
            String lessonId = intent.getStringExtra(CREATE_SESSION_REQUEST_PARAM_LESSON_ID);
            Date sessionStartAt = (Date) intent.getSerializableExtra(CREATE_SESSION_REQUEST_PARAM_SESSION_START_AT);
            String learnerPhotoUrl = intent.getStringExtra(CREATE_SESSION_REQUEST_PARAM_LEARNER_PHOTO_URL);
            String hmac = intent.getStringExtra(CREATE_SESSION_REQUEST_PARAM_HMAC);

            try {
                // All five values are required, including the photo URL; any null aborts the call
                // before the authorization check.
                Utils.ensureNonNull(learnerName, lessonId, sessionStartAt, learnerPhotoUrl, hmac);
                ensureAuthorized(this);

                SessionRequest sessionRequest = createSessionRequest(this, learnerName, lessonId, sessionStartAt, learnerPhotoUrl, hmac, target);

                Bundle data = new Bundle();
                data.putSerializable(CREATE_SESSION_REQUEST_RET_SESSION_REQUEST, sessionRequest);

                sendSuccess(data, receiver);
            } catch (IOException ioe) {
                sendFailure(new LiveSDKException.NetworkException(ioe), receiver);
            } catch (LiveSDKException lse) {
                sendFailure(lse, receiver);
            }
        } else if (methodName.equals(GET_SESSION_REQUEST)) {
            String sessionRequestId = intent.getStringExtra(GET_SESSION_REQUEST_PARAM_SESSION_REQUEST_ID);
            // Falls back to the id that startSession last stored; if that was never stored either,
            // the null check below fails the call.
            if (sessionRequestId == null) sessionRequestId = getLatestSessionRequestId(this);
            try {
                Utils.ensureNonNull(sessionRequestId);
                ensureAuthorized(this);

                SessionRequest sessionRequest = getSessionRequest(this, sessionRequestId, target);

                Bundle data = new Bundle();
                data.putSerializable(GET_SESSION_REQUEST_RET_SESSION_REQUEST, sessionRequest);
                data.putSerializable(GET_SESSION_REQUEST_RET_LOCALE, getLessonLocale(this));

                // ensureAuthorized has just checked the token, so this normally holds, but
                // preferences are read again here. The version accompanies the token only.
                String token = getStoredToken(this);
                if(token != null) {
                    data.putString(GET_SESSION_REQUEST_RET_TOKEN, token);
                    data.putString(GET_SESSION_REQUEST_RET_VERSION, getVersionString());
                }

                sendSuccess(data, receiver);
            } catch (IOException ioe) {
                sendFailure(new LiveSDKException.NetworkException(ioe), receiver);
            } catch (LiveSDKException lse) {
                sendFailure(lse, receiver);
            }
        } else if (methodName.equals(GET_SESSION_LESSON)) {
            String sessionRequestId = intent.getStringExtra(GET_SESSION_LESSON_PARAM_SESSION_REQUEST_ID);

            try {
                Utils.ensureNonNull(sessionRequestId);
                ensureAuthorized(this);

                Lesson lesson = getSessionLesson(this, sessionRequestId, target);

                Bundle data = new Bundle();
                data.putSerializable(GET_SESSION_LESSON_RET_LESSON, lesson);
                sendSuccess(data, receiver);
            } catch (IOException ioe) {
                sendFailure(new LiveSDKException.NetworkException(ioe), receiver);
            } catch (LiveSDKException lse) {
                sendFailure(lse, receiver);
            }
        } else if (methodName.equals(CANCEL_SESSION_REQUEST)) {
            String sessionRequestId = intent.getStringExtra(CANCEL_SESSION_REQUEST_PARAM_SESSION_REQUEST_ID);

            try {
                Utils.ensureNonNull(sessionRequestId);
                ensureAuthorized(this);

                SessionRequest sessionRequest = cancelSessionRequest(this, sessionRequestId, target);

                Bundle data = new Bundle();
                data.putSerializable(CANCEL_SESSION_REQUEST_RET_SESSION_REQUEST, sessionRequest);
                sendSuccess(data, receiver);
            } catch (IOException ioe) {
                sendFailure(new LiveSDKException.NetworkException(ioe), receiver);
            } catch (LiveSDKException lse) {
                sendFailure(lse, receiver);
            }
        } else if (methodName.equals(SEND_SESSION_FEEDBACK)) {
            String sessionRequestId = intent.getStringExtra(SEND_SESSION_FEEDBACK_PARAM_SESSION_REQUEST_ID);
            SessionRequest.CallQuality callQuality = (SessionRequest.CallQuality) intent.getSerializableExtra(SEND_SESSION_FEEDBACK_PARAM_CALL_QUALITY);
            // Defaults to true when the extra is absent, while callQuality may stay null.
            boolean teacherWasUnderstandable = intent.getBooleanExtra(SEND_SESSION_FEEDBACK_PARAM_TEACHER_WAS_UNDERSTANDABLE, true);
            SessionRequest.TeacherHelpfulness teacherHelpfulness = (SessionRequest.TeacherHelpfulness) intent.getSerializableExtra(SEND_SESSION_FEEDBACK_PARAM_TEACHER_HELPFULNESS);

            try {
                // Only the id and teacherHelpfulness are required; a null callQuality is passed on
                // as null.
                Utils.ensureNonNull(sessionRequestId, teacherHelpfulness);
                ensureAuthorized(this);

                SessionRequest sessionRequest = sendSessionFeedback(this, sessionRequestId, callQuality, teacherWasUnderstandable, teacherHelpfulness, target);

                Bundle data = new Bundle();
                data.putSerializable(SEND_SESSION_FEEDBACK_RET_SESSION_REQUEST, sessionRequest);
                sendSuccess(data, receiver);
            } catch (IOException ioe) {
                sendFailure(new LiveSDKException.NetworkException(ioe), receiver);
            } catch (LiveSDKException lse) {
                sendFailure(lse, receiver);
            }
        } else if (methodName.equals(START_SESSION)) {
            String sessionRequestId = intent.getStringExtra(START_SESSION_PARAM_SESSION_REQUEST_ID);
            // May be null; startSession falls back to the device default locale.
            Locale lessonLocale = (Locale) intent.getSerializableExtra(START_SESSION_PARAM_LESSON_LOCALE);
            // Replaced before validation, so even a start that fails overrides any receiver held
            // from an earlier START_SESSION.
            onSessionEndedReceiver = intent.getParcelableExtra(ON_SESSION_ENDED_RESULT_RECEIVER);

            try {
                Utils.ensureNonNull(sessionRequestId);
                ensureAuthorized(this);
                Bundle data = startSession(this, sessionRequestId, lessonLocale, target);
                sendSuccess(data, receiver);
            } catch (IOException ioe) {
                sendFailure(new LiveSDKException.NetworkException(ioe), receiver);
            } catch (InterruptedException ie) {
                // An interruption is reported to the caller as a network failure.
                sendFailure(new LiveSDKException.NetworkException(ie), receiver);
            } catch (LiveSDKException lse) {
                sendFailure(lse, receiver);
            }
        } else if (methodName.equals(LEFT_SESSION) && onSessionEndedReceiver != null) {
            onSessionEndedReceiver.send(RESULT_SUCCESS, intent.getExtras());
            onSessionEndedReceiver = null;
        }
    }

    /**
     * Builds the Retrofit client once and returns the cached instance on every later call,
     * whatever target is passed.
     */
    private LiveAPIService getLiveAPIService(@NonNull final Context context, @NonNull LiveSDKTarget target) throws LiveSDKException.CheckedNullException {
        if(_api == null) {
            // Dates travel as epoch milliseconds in both directions; for example, the JSON number
            // 1500000000000 becomes new Date(1500000000000).
            Gson gson = new GsonBuilder()
                                .registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                                    @Override
                                    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                                        return new Date(json.getAsJsonPrimitive().getAsLong());
                                    }})
                                .registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
                                    @Override
                                    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
                                        return new JsonPrimitive(src.getTime());
                                    }})
                                .registerTypeAdapter(SessionRequest.class, new JsonDeserializer<SessionRequest>() {
                                    @Override
                                    public SessionRequest deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                                        // Deserializing as RawSessionRequest rather than
                                        // SessionRequest keeps this adapter, which is registered
                                        // for SessionRequest only, from being re-entered.
                                        RawSessionRequest result = context.deserialize(json.getAsJsonObject(), RawSessionRequest.class);
                                        // Local time minus the server's currentTime. For example,
                                        // a local 1000500 and a server 1000000 give 500, meaning
                                        // the device clock reads 500 ms later.
                                        result.timeDifference = new Date().getTime() - result.currentTime;

                                        return result;
                                    }})
                                .create();

            // Resolved only while building the client, so the target at first use fixes the base
            // URL.
            int baseUrlResource = getBaseUrlResource(target);

            Retrofit rf = new Retrofit.Builder()
                                .client(new OkHttpClient.Builder()
                                    .addInterceptor(new Interceptor() {
                                        @Override
                                        public Response intercept(Chain chain) throws IOException {
                                            Request request = chain.request();
                                            // The token is read on every request rather than
                                            // captured at build time, so a token stored by
                                            // authorize, or removed by deauthorize, takes effect
                                            // on this cached client without rebuilding it.
                                            String token = getStoredToken(context);
                                            if(token != null)  {
                                                String version = getVersionString();
                                                // Both headers are added only when a token exists;
                                                // the authorize request itself goes out without
                                                // them.
                                                request = request.newBuilder().addHeader("Authorization", "Bearer "+token).addHeader("kz-sdk-version", version).build();
                                            }
                                            return chain.proceed(request);
                                        }
                                    }).build())
                                .baseUrl(context.getString(baseUrlResource))
                                .addConverterFactory(GsonConverterFactory.create(gson))
                                .build();

            _api = rf.create(LiveAPIService.class);
        }
        return _api;
    }

    /**
     * Returns the app's versionName, or "N/A" when the package manager cannot find this package.
     */
    private String getVersionString() {
        String version = "N/A";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {/*NOP*/}
        return version;
    }

    /**
     * PRODUCTION maps to the production URL resource; every other target value maps to the sandbox
     * URL.
     */
    private int getBaseUrlResource(LiveSDKTarget target) throws LiveSDKException.CheckedNullException {
        Utils.ensureNonNull(target);

        int baseUrlResource;

        switch(target) {
            case PRODUCTION:
                baseUrlResource = R.string.production_base_url;
                break;
            default:
                baseUrlResource = R.string.sandbox_base_url;
                break;
        }

        return baseUrlResource;
    }

    /**
     * This method checks storage for token, this might happen before we have received a request or after where we
     * want to know if the user is authenticated.
     * @param context Can be the app context, if this is called from another component.
     * @return The token as a String.
     */
    private String getStoredToken(@NonNull Context context) {
        // Returns null when no authorization is stored; isAuthorized relies on this null.
        return context.getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE).getString(LIVE_TOKEN_KEY, null);
    }

    private String getClientId(@NonNull Context context) {
        // Defaults to an empty string, so without a stored client id the decryption key in
        // getZoomCredentials is just the session request id.
        return context.getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE).getString(CLIENT_ID_KEY, "");
    }

    private String getLearnerId(@NonNull Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE).getString(LEARNER_ID_KEY, null);
    }

    /**
     * Written only by startSession; commit writes synchronously and returns whether the write
     * succeeded.
     */
    private boolean storeLatestSessionRequestId(@NonNull Context context, @NonNull String sessionRequestId) {
        return context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE)
                .edit()
                .putString(LATEST_SESSION_REQUEST_ID_KEY, sessionRequestId)
                .commit();
    }

    /**
     * Null until startSession has stored an id; GET_SESSION_REQUEST uses it when the intent
     * carries no id.
     */
    private String getLatestSessionRequestId(@NonNull Context context) {
        return context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE)
                .getString(LATEST_SESSION_REQUEST_ID_KEY, null);
    }

    /**
     * Removing the key makes a later GET_SESSION_REQUEST without an id fail its null check.
     */
    private boolean clearLatestSessionRequestId(@NonNull Context context) {
        return context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE)
                .edit()
                .remove(LATEST_SESSION_REQUEST_ID_KEY)
                .commit();
    }

    /**
     * Only language and country are kept, in two keys; for example, Locale("pt", "BR") stores "BR"
     * and "pt", and any variant is lost.
     */
    private boolean storeLessonLocale(@NonNull Context context, @NonNull Locale lessonLocale) {
        return context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE)
                .edit()
                .putString(LESSON_LOCALE_COUNTRY_KEY, lessonLocale.getCountry())
                .putString(LESSON_LOCALE_LANGUAGE_KEY, lessonLocale.getLanguage())
                .commit();
    }

    /**
     * Missing keys default to empty strings, giving Locale("", "") rather than null.
     */
    private Locale getLessonLocale(@NonNull Context context) {
        String country = context.getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE).getString(LESSON_LOCALE_COUNTRY_KEY, "");
        String language = context.getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE).getString(LESSON_LOCALE_LANGUAGE_KEY, "");
        return new Locale(language, country);
    }

    private boolean clearLessonLocale(@NonNull Context context) {
        return context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE)
                .edit()
                .remove(LESSON_LOCALE_LANGUAGE_KEY)
                .remove(LESSON_LOCALE_COUNTRY_KEY)
                .commit();
    }

    /**
     * Stored by enum constant name so that getSDKTarget can rebuild it with valueOf.
     */
    private boolean storeSDKTarget(@NonNull Context context, @NonNull LiveSDKTarget target) {
        return context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE)
                .edit()
                .putString(SDK_TARGET_KEY, target.name())
                .commit();
    }

    private LiveSDKTarget getSDKTarget(@NonNull Context context) {
        String targetName = context.getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE).getString(SDK_TARGET_KEY, null);
        // valueOf throws IllegalArgumentException if the stored name matches no current
        // LiveSDKTarget constant.
        return (targetName != null ? LiveSDKTarget.valueOf(targetName) : null);
    }

    private boolean clearSDKTarget(@NonNull Context context) {
        return context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE)
                .edit()
                .remove(SDK_TARGET_KEY)
                .commit();
    }

    /**
     * Stored by enum constant name, like the target, and read back with valueOf.
     */
    private boolean storeLatestSessionType(@NonNull Context context, @NonNull SessionRequest.SessionType type) {
        return context
            .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE)
            .edit()
            .putString(LATEST_SESSION_TYPE_KEY, type.name())
            .commit();
    }

    private SessionRequest.SessionType getLatestSessionType(@NonNull Context context) {
        String typeName = context.getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE).getString(LATEST_SESSION_TYPE_KEY, null);
        // Null when no session type was stored; a stored name that matches no constant makes
        // valueOf throw.
        return (typeName != null ? SessionRequest.SessionType.valueOf(typeName) : null);
    }

    private boolean clearLatestSessionType(@NonNull Context context) {
        return context
            .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE)
            .edit()
            .remove(LATEST_SESSION_TYPE_KEY)
            .commit();
    }

    /**
     * Maps HTTP status to exceptions: 400, 401, 403 and 404 get specific types carrying the error
     * body text, any other code of 400 or more becomes NetworkException, and codes below 400 pass
     * silently. For example, a 500 yields NetworkException; a 204 passes, and the caller then
     * reads body().data.
     */
    private <T> void throwsExceptionIfResponseError(retrofit2.Response<T> response) throws LiveSDKException.InvalidRequestException,
            LiveSDKException.InvalidAuthorizationException, LiveSDKException.ResourceNotFoundException,
            LiveSDKException.AccessForbiddenException, LiveSDKException.NetworkException {
        try {
            switch (response.code()) {
                case 400: throw new LiveSDKException.InvalidRequestException(response.errorBody().string());
                case 401: throw new LiveSDKException.InvalidAuthorizationException(response.errorBody().string());
                case 403: throw new LiveSDKException.AccessForbiddenException(response.errorBody().string());
                case 404: throw new LiveSDKException.ResourceNotFoundException(response.errorBody().string());
                default:
                    if(response.code() >= 400) throw new LiveSDKException.NetworkException(response.errorBody().string());
            }
        } catch (IOException ioe) {
            // Reading the error body can itself fail, and that failure is also reported as
            // NetworkException.
            throw new LiveSDKException.NetworkException(ioe);
        }

    }

    /**
     * The learner id stored by authorize, or null after deauthorize or before any authorization.
     */
    private String getAuthorizedLearnerId(@NonNull final Context context) {
        return getLearnerId(context);
    }

    /**
     * Only the presence of a stored token counts; its validity is decided by the server's 401
     * response.
     */
    private boolean isAuthorized(@NonNull Context context) {
        return getStoredToken(context) != null;
    }

    /**
     * data may be null, as it is for authorize and deauthorize.
     */
    private void sendSuccess(Bundle data, ResultReceiver receiver) {
        if(receiver != null) receiver.send(RESULT_SUCCESS, data);
    }

    /**
     * The exception travels serialized in the Bundle under CAUSE with RESULT_FAILURE.
     */
    private void sendFailure(LiveSDKException e, ResultReceiver receiver) {
        if(receiver != null) {
            Bundle b = new Bundle();
            b.putSerializable(CAUSE, e);
            receiver.send(RESULT_FAILURE, b);
        }
    }

    private void ensureAuthorized(@NonNull Context context) throws LiveSDKException.UserNotAuthorizedException {
        if(!isAuthorized(context))
            throw new LiveSDKException.UserNotAuthorizedException("The user is unauthorized to call this method. Call authorize first.");
    }

    /**
     * Steps run in order: refuse if a token exists, post the credentials, convert an HTTP error
     * status to an exception, then store token, client id and learner id in one commit. Nothing is
     * stored unless the request succeeded. The client id is kept because getZoomCredentials later
     * uses it as part of the decryption key.
     */
    private void authorize(@NonNull Context context, @NonNull String clientId, @NonNull String learnerId, @NonNull String hmac, @NonNull LiveSDKTarget target) throws IOException, LiveSDKException.AlreadyAuthorizedException, LiveSDKException.InvalidAuthorizationException, LiveSDKException.ResourceNotFoundException, LiveSDKException.InvalidRequestException, LiveSDKException.AccessForbiddenException, LiveSDKException.NetworkException, LiveSDKException.AuthorizationException, LiveSDKException.CheckedNullException {
        if(isAuthorized(context)) throw new LiveSDKException.AlreadyAuthorizedException("User is already authorized. To reauthorize, please first deauthorize.");

        retrofit2.Response<LiveAPIResponse<LiveAPIAuthResponseBody>> res = getLiveAPIService(context, target).authorize(new LiveAPIAuthPartnerRequestBody(clientId, learnerId, hmac)).execute();

        throwsExceptionIfResponseError(res);

        boolean storedSuccessfully = context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE)
                .edit()
                .putString(LIVE_TOKEN_KEY, res.body().data.token)
                .putString(CLIENT_ID_KEY, clientId)
                .putString(LEARNER_ID_KEY, learnerId)
                .commit();

        // A failed commit reports authorization as failed even though the server issued a token.
        if(!storedSuccessfully) {
            throw new LiveSDKException.AuthorizationException("Authorization data couldn't be stored.");
        }
    }

    /**
     * Leaves any current Zoom meeting if a meeting service exists and logs out of Zoom, then
     * removes the token, client id and learner id. Locale, target and the latest session id and
     * type stay stored.
     */
    private void deauthorize(@NonNull Context context) throws LiveSDKException.DeauthorizationException {
        ZoomSDK sdk = ZoomSDK.getInstance();

        MeetingService ms = sdk.getMeetingService();
        if(ms != null) ms.leaveCurrentMeeting(true);

        sdk.logoutZoom();

        boolean clearedSuccessfully = context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, Context.MODE_PRIVATE)
                .edit()
                .remove(LIVE_TOKEN_KEY)
                .remove(CLIENT_ID_KEY)
                .remove(LEARNER_ID_KEY)
                .commit();

        if(!clearedSuccessfully) {
            throw new LiveSDKException.DeauthorizationException("Authorization data couldn't be removed.");
        }
    }

    /**
     * Returns the server's list of dates, decoded from epoch milliseconds by the client's Date
     * adapter.
     */
    private ArrayList<Date> getNextAvailableTimes(@NonNull Context context, @NonNull LiveSDKTarget target) throws IOException, LiveSDKException.InvalidRequestException, LiveSDKException.InvalidAuthorizationException, LiveSDKException.ResourceNotFoundException, LiveSDKException.AccessForbiddenException, LiveSDKException.NetworkException, LiveSDKException.CheckedNullException {
        retrofit2.Response<LiveAPIResponse<ArrayList<Date>>> res = getLiveAPIService(context, target).getAvailabilities().execute();

        throwsExceptionIfResponseError(res);

        return res.body().data;
    }

    /**
     * The start date is sent as epoch milliseconds through the Date serializer; the returned
     * request passes through the SessionRequest adapter, so timeDifference is filled in.
     */
    private SessionRequest createSessionRequest(@NonNull Context context, @NonNull String learnerName, @NonNull String lessonId, @NonNull Date sessionStartAt, @NonNull String learnerPhotoUrl, @NonNull String hmac, @NonNull LiveSDKTarget target) throws IOException, LiveSDKException.InvalidRequestException, LiveSDKException.InvalidAuthorizationException, LiveSDKException.AccessForbiddenException, LiveSDKException.ResourceNotFoundException, LiveSDKException.NetworkException, LiveSDKException.CheckedNullException {
        retrofit2.Response<LiveAPIResponse<SessionRequest>> res = getLiveAPIService(context, target)
                .createSessionRequest(new LiveAPISessionRequestRequestBody(learnerName, lessonId, sessionStartAt, learnerPhotoUrl, hmac))
                .execute();

        throwsExceptionIfResponseError(res);

        return res.body().data;
    }

    /**
     * Reads two hex characters per byte, high nibble first; for example, "1f" becomes (1 << 4) +
     * 15 = 31. An odd-length string makes the last iteration read past the end and throw
     * StringIndexOutOfBoundsException.
     */
    private byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Derives a 32-byte AES key by hashing the key string's default-charset bytes with SHA-256,
     * then decrypts the hex input with AES in CBC mode with PKCS5 padding and decodes the
     * plaintext as UTF-8. A wrong key usually surfaces as BadPaddingException.
     */
    private String decrypt(String key, String encryptedHexString) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, UnsupportedEncodingException {
        byte[] raw = key.getBytes(Charset.defaultCharset());
        byte[] digested = MessageDigest.getInstance("SHA-256").digest(raw);
        // The full 32-byte digest is used, so this is AES with a 256-bit key.
        SecretKeySpec skeySpec = new SecretKeySpec(digested, "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] encrypted = hexStringToByteArray(encryptedHexString);

        // The initialization vector is all 0s.
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(new byte[16]));

        // Fails with IllegalBlockSizeException when the input is not a whole number of 16-byte
        // blocks.
        byte[] decrypted = cipher.doFinal(encrypted);
        return new String(decrypted, "UTF-8");
    }

    /**
     * Fetches the session config, then decrypts its sessionStartId and sessionStartCode into the
     * Zoom key and secret. The key string is the stored client id followed by the session request
     * id; for example, client "abc" and request "r1" give "abcr1".
     */
    private Bundle getZoomCredentials(@NonNull Context context, @NonNull String sessionRequestId, @NonNull LiveSDKTarget target) throws IOException, InterruptedException, LiveSDKException.AlreadyAuthorizedException, LiveSDKException.InvalidAuthorizationException, LiveSDKException.ResourceNotFoundException, LiveSDKException.InvalidRequestException, LiveSDKException.AccessForbiddenException, LiveSDKException.NetworkException, LiveSDKException.SessionCanceledException, LiveSDKException.NetworkUnavailableException, LiveSDKException.DeviceNotSupportedException, LiveSDKException.InitializationException, LiveSDKException.CipherNotValidException, LiveSDKException.CheckedNullException {
        retrofit2.Response<LiveAPIResponse<LiveAPISessionConfigResponseBody>> res = getLiveAPIService(context, target).getSessionConfig(sessionRequestId).execute();

        throwsExceptionIfResponseError(res);

        String clientId = getClientId(context);

        String zoomAPIKey, zoomAPISecret;

        try {
            // Both values share the same key, so an absent or different client id breaks both
            // decryptions together.
            zoomAPIKey = decrypt(clientId + sessionRequestId, res.body().data.sessionStartId);
            zoomAPISecret = decrypt(clientId + sessionRequestId, res.body().data.sessionStartCode);
        } catch (GeneralSecurityException gse) {
            throw new LiveSDKException.CipherNotValidException("Decryption failed.", gse);
        } catch (UnsupportedEncodingException uee) {
            throw new LiveSDKException.CipherNotValidException("Decryption failed with unsupported encoding.", uee);
        }

        // Returns a Bundle holding only the two credentials; startSession adds the remaining
        // return keys to it.
        Bundle b = new Bundle();
        b.putString(START_SESSION_RET_ZOOM_API_KEY, zoomAPIKey);
        b.putString(START_SESSION_RET_ZOOM_API_SECRET, zoomAPISecret);

        return b;
    }

    /**
     * Reports the Zoom SDK singleton's own initialization flag.
     */
    private boolean isInitialized() {
        ZoomSDK sdk = ZoomSDK.getInstance();
        return sdk.isInitialized();
    }

    /**
     * The returned SessionRequest comes through the custom adapter, so timeDifference reflects the
     * clock offset at the time of this response.
     */
    private SessionRequest getSessionRequest(@NonNull Context context, @NonNull String sessionRequestId, @NonNull LiveSDKTarget target) throws IOException, LiveSDKException.InvalidRequestException, LiveSDKException.InvalidAuthorizationException, LiveSDKException.AccessForbiddenException, LiveSDKException.ResourceNotFoundException, LiveSDKException.NetworkException, LiveSDKException.CheckedNullException {
        retrofit2.Response<LiveAPIResponse<SessionRequest>> res = getLiveAPIService(context, target).getSessionRequest(sessionRequestId).execute();

        throwsExceptionIfResponseError(res);

        return res.body().data;
    }

    private Lesson getSessionLesson(@NonNull Context context, @NonNull String sessionRequestId, @NonNull LiveSDKTarget target) throws IOException, LiveSDKException.InvalidRequestException, LiveSDKException.InvalidAuthorizationException, LiveSDKException.AccessForbiddenException, LiveSDKException.ResourceNotFoundException, LiveSDKException.NetworkException, LiveSDKException.CheckedNullException {
        retrofit2.Response<LiveAPIResponse<Lesson>> res = getLiveAPIService(context, target).getSessionLesson(sessionRequestId).execute();

        throwsExceptionIfResponseError(res);

        return res.body().data;
    }

    /**
     * The server's updated SessionRequest is returned as it stands after the cancellation.
     */
    private SessionRequest cancelSessionRequest(@NonNull Context context, @NonNull String sessionRequestId, @NonNull LiveSDKTarget target) throws IOException, LiveSDKException.InvalidRequestException, LiveSDKException.InvalidAuthorizationException, LiveSDKException.AccessForbiddenException, LiveSDKException.ResourceNotFoundException, LiveSDKException.NetworkException, LiveSDKException.CheckedNullException {
        retrofit2.Response<LiveAPIResponse<SessionRequest>> res = getLiveAPIService(context, target).cancelSessionRequest(sessionRequestId).execute();
        throwsExceptionIfResponseError(res);

        return res.body().data;
    }

    /**
     * A null callQuality is sent as null; teacherHelpfulness must be non-null because its value is
     * read without a check.
     */
    private SessionRequest sendSessionFeedback(@NonNull Context context, @NonNull String sessionRequestId, @Nullable SessionRequest.CallQuality callQuality, @Nullable boolean teacherWasUnderstandable, @NonNull SessionRequest.TeacherHelpfulness teacherHelpfulness, @NonNull LiveSDKTarget target) throws IOException, LiveSDKException.InvalidRequestException, LiveSDKException.InvalidAuthorizationException, LiveSDKException.AccessForbiddenException, LiveSDKException.ResourceNotFoundException, LiveSDKException.NetworkException, LiveSDKException.CheckedNullException {
        retrofit2.Response<LiveAPIResponse<SessionRequest>> res = getLiveAPIService(context, target)
                .sendSessionFeedback(
                        sessionRequestId,
                        callQuality == null ? null : callQuality.value,
                        teacherWasUnderstandable,
                        teacherHelpfulness.value)
                .execute();

        throwsExceptionIfResponseError(res);

        return res.body().data;
    }

    /**
     * Steps run in a fixed order: store the lesson locale, fetch and validate the session request,
     * record its id and type, then fetch and decrypt credentials. The state stored by the early
     * steps stays in place even when a later step throws.
     */
    private Bundle startSession(@NonNull Context context, @NonNull String sessionRequestId, @Nullable Locale lessonLocale, @NonNull LiveSDKTarget target) throws IOException, InterruptedException, LiveSDKException.AlreadyAuthorizedException, LiveSDKException.InvalidAuthorizationException, LiveSDKException.ResourceNotFoundException, LiveSDKException.AccessForbiddenException, LiveSDKException.InvalidRequestException, LiveSDKException.NetworkException, LiveSDKException.LatestSessionRequestIdNotStoredException, LiveSDKException.SessionCanceledException, LiveSDKException.NetworkUnavailableException, LiveSDKException.DeviceNotSupportedException, LiveSDKException.InitializationException, LiveSDKException.SessionException, LiveSDKException.LatestSessionTypeNotStoredException, LiveSDKException.CipherNotValidException, LiveSDKException.InvalidSessionStatusException, LiveSDKException.CheckedNullException {
        // A null locale stores the device default, so GET_LOCALE afterwards returns whichever
        // locale was used.
        boolean lessonLocaleStorageSuccess = storeLessonLocale(context, lessonLocale==null?Locale.getDefault():lessonLocale);
        if(!lessonLocaleStorageSuccess) {}

        SessionRequest sessionRequest = getSessionRequest(context, sessionRequestId, target);
        // A successful response with no data is reported as ResourceNotFoundException.
        if(sessionRequest == null) throw new LiveSDKException.ResourceNotFoundException("A session request with the provided id was not found.");

        // The id recorded is the server's _id, and it is stored before the status checks, so a
        // canceled request still becomes the latest id.
        boolean latestSessionRequestIdStorageSuccess = storeLatestSessionRequestId(context, sessionRequest._id);
        if(!latestSessionRequestIdStorageSuccess) throw new LiveSDKException.LatestSessionRequestIdNotStoredException("Couldn't store latest session request id.");

        // The status is checked for null before the cancellation comparison below dereferences it.
        if(sessionRequest.status == null) throw new LiveSDKException.InvalidSessionStatusException();

        // Either side's cancellation stops the start before any credentials are requested.
        if(sessionRequest.status.equals(SessionRequest.Status.TEACHER_CANCELED) || sessionRequest.status.equals(SessionRequest.Status.LEARNER_CANCELED)) throw new LiveSDKException.SessionCanceledException();

        // When the response has no session type, any previously stored type is left unchanged.
        if(sessionRequest.sessionType != null) {
            boolean sessionTypeStorageSuccess = storeLatestSessionType(context, sessionRequest.sessionType);
            if (!sessionTypeStorageSuccess) throw new LiveSDKException.LatestSessionTypeNotStoredException("Couldn't store latest session type.");
        }

        // Credentials are requested last, only after every check on the session request has
        // passed.
        Bundle b = getZoomCredentials(context, sessionRequestId, target);
        b.putString(START_SESSION_RET_MEETING_ID, sessionRequest.meetingId);
        b.putString(START_SESSION_RET_LEARNER_NAME, sessionRequest.learner.name);
        // May be null; it is put into the Bundle as is, so the caller must handle a missing
        // session type.
        b.putSerializable(START_SESSION_RET_SESSION_TYPE, sessionRequest.sessionType);

        return b;
    }
}
