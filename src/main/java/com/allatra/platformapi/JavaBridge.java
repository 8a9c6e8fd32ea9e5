/*
 * Connects a WebView page to native features. The page calls methods on an inner object registered
 * under the name javaBridge, and most of those methods only wrap their JSON string argument in a
 * Message for one Handler. That Handler runs on the thread that built the bridge and switches on
 * the message code to drive video and audio players, drawing surfaces, animation managers and a
 * set of per-feature API objects. Each API object is given the same Handler. Callback-coded
 * messages carry a JSONObject holding a callback id, and the switch turns them into
 * javascript:NativeBridge.resultForCallback(id, [args]) URLs loaded into the WebView. Player,
 * drawing and action state lives in maps keyed by ids the inner object hands out, while a pause
 * flag and a last-instance reference are static and shared by every bridge.
 */
package com.allatra.platformapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.allatra.WIGActivity;
import com.allatra.director.Director;
import com.allatra.helper.Utils;
import com.allatra.platformapi.action.Action;
import com.allatra.platformapi.action.ActionManager;
import com.allatra.platformapi.action.Speed;
import com.allatra.platformapi.drawingapi.DrawingAPI;
import com.allatra.platformapi.uiinterfaces.UIEntity;
import com.allatra.provider.AllatraContractBase;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Each instance owns its own player maps, drawing surfaces, Handler and API objects. Only
 * is_global_paused and mLastInstance are static, so they outlive and are shared between bridges.
 */
public class JavaBridge {

    // Handler messages
    private static final int CREATE_VIDEO = 1000;
    /**
     * Every code in these groups is a case label in the single switch in handleMessage, so the
     * values must stay distinct across all groups. The thousands digit groups them by feature. No
     * code is 0, so a message sent with code 0 matches no case and is dropped.
     */
    private static final int LOAD_VIDEO = 1001;
    private static final int PLAY_VIDEO = 1002;
    private static final int PAUSE_VIDEO = 1003;
    private static final int STOP_VIDEO = 1004;
    private static final int HIDE_PLAYER = 1005;
    private static final int UNHIDE_PLAYER = 1006;
    private static final int RELEASE_VIDEO = 1007;

    /**
     * Public, unlike the neighbouring video codes, so code that holds mHandler can post it. Its
     * payload must be a JSONObject with callback, position and duration, not a String.
     */
    public static final int PROGRESS_VIDEO_CALLBACK = 1009;
    private static final int PLAY_SEEK = 1010;
    private static final int SET_VOLUME = 1011;

    /**
     * SNS_SHARE, SNS_CAN_SHARE, SNS_CAN_LOGIN and SNS_AUTH carry the page's raw JSON String. The
     * two _CALLBACK codes carry a JSONObject with callback and result fields and share one case in
     * the switch.
     */
    public static final int SNS_SHARE = 1101;
    public static final int SNS_SHARE_CALLBACK = 1103;
    public static final int SNS_CAN_SHARE = 1102;
    public static final int SNS_CAN_LOGIN = 1104;
    public static final int SNS_AUTH = 1105;
    public static final int SNS_AUTH_CALLBACK = 1106;

    /**
     * The request codes carry the page's JSON String, which is parsed before it reaches
     * DatabaseAPI. The _CALLBACK codes carry a JSONObject with callback, an optional errorCode
     * and, for selects, an optional result object.
     */
    public static final int DATABASE_UPDATE_OR_INSERT = 1200;
    public static final int DATABASE_UPDATE_OR_INSERT_CALLBACK = 1201;
    public static final int DATABASE_SELECT_SQL = 1202;
    public static final int DATABASE_SELECT_SQL_CALLBACK = 1203;

    // Handler messages
    private static final int CREATE_AUDIO = 2000;
    /**
     * For every audio code except the progress callback, the player id travels in arg1 and the
     * page's JSON text travels in obj.
     */
    private static final int LOAD_AUDIO = 2001;
    private static final int PLAY_AUDIO = 2002;
    private static final int PAUSE_AUDIO = 2003;
    private static final int STOP_AUDIO = 2004;
    private static final int RELEASE_AUDIO = 2005;
    public static final int PROGRESS_AUDIO_CALLBACK = 2006;

    /**
     * Network reply codes. Their payload is a JSONObject with callback, result and an optional
     * errorCode that defaults to 0. NETWORK_CLEAR_CACHE_CALLBACK is the exception: it carries the
     * page's String and reads resultCallback.
     */
    public static final int NETWORK_GET_JSON_CALLBACK = 3001;
    public static final int NETWORK_GET_FILE_CALLBACK = 3002;
    public static final int NETWORK_SEND_JSON_CALLBACK = 3003;
    public static final int NETWORK_GET_IMAGE_CALLBACK = 3004;
    public static final int NETWORK_GET_STRING_CALLBACK = 3005;
    public static final int NETWORK_IS_CONNECTED_CALLBACK = 3006;
    public static final int NETWORK_ERROR_CALLBACK = 3007;
    public static final int NETWORK_SEND_MULTIPART_DATA_CALLBACK = 3008;
    public static final int NETWORK_CLEAR_CACHE_CALLBACK = 3009;

    // Network handler messages
    public static final int NETWORK_GET_JSON = 8001;
    /**
     * Network request codes. Their String payload is passed unchanged to the matching NetworkAPI
     * method, which was built with mHandler.
     */
    public static final int NETWORK_GET_FILE = 8002;
    public static final int NETWORK_SEND_JSON = 8003;
    public static final int NETWORK_GET_IMAGE = 8004;
    public static final int NETWORK_GET_STRING = 8005;
    public static final int NETWORK_IS_CONNECTED = 8006;
    public static final int NETWORK_SEND_MULTIPART_DATA = 8007;

    /**
     * For drawing codes, arg1 is the drawing API id that createDrawingAPI handed out.
     * DRAWING_CREATE_LAYOUT2 also uses arg2 for the screen id.
     */
    public static final int DRAWING_CREATE_API= 4000;
    public static final int DRAWING_DRAW_VIEW = 4001;
    public static final int DRAWING_DRAW_VIEWS = 4002;
    public static final int DRAWING_REMOVE_VIEW = 4003;
    public static final int DRAWING_REMOVE_VIEWS = 4004;
    public static final int DRAWING_CALLBACK = 4005;
    public static final int DRAWING_UPDATE_LISTVIEW_DATA = 4024;
    public static final int DRAWING_CLICK_HANDLED = 4021;
    public static final int DRAWING_DESTROY = 4022;
    public static final int DRAWING_CREATE_LAYOUT2 = 4023;


    /**
     * Localization replies. The payload is a JSONObject whose value key differs per code: sysLang,
     * supported or userLang.
     */
    public static final int LOCALIZATION_GET_SYSTEM_LANGUAGE_CALLBACK = 5001;
    public static final int LOCALIZATION_IS_LANGUAGE_NOTIFICATION_SUPPORTED_CALLBACK = 5002;
    public static final int LOCALIZATION_GET_USER_LANGUAGE_CALLBACK = 5003;

    /**
     * Device replies. Most read callback, but the keys, pause and resume listeners read
     * keysCallback, pauseCallback and resumeCallback instead.
     */
    public static final int DEVICE_SET_DEVICE_KEYS_LISTENER_CALLBACK = 6001;
    public static final int DEVICE_SET_ON_PAUSE_LISTENER_CALLBACK = 6002;
    public static final int DEVICE_SET_ON_RESUME_LISTENER_CALLBACK = 6003;
    public static final int DEVICE_IS_LANDSCAPE_CALLBACK = 6004;
    public static final int DEVICE_DISPLAY_MESSAGE_BOX_CALLBACK = 6005;
    public static final int DEVICE_DISPLAY_SPINNER_CANCEL_CALLBACK = 6006;
    public static final int DEVICE_DISPLAY_CONFIRMATION_BOX_CALLBACK = 6007;
    public static final int DEVICE_BROWSER_PAGE_LOADED_CALLBACK = 6008;
    public static final int DEVICE_BROWSER_PAGE_FAILED_CALLBACK = 6009;
    public static final int DEVICE_GET_DEVICE_INFO_CALLBACK = 6010;
    public static final int DEVICE_GET_SCREENSHOT_CALLBACK = 6011;
    public static final int DEVICE_ON_BACK_LISTENER_CALLBACK = 6012;
    public static final int DEVICE_BROWSER_PAGE_CANCELLED_CALLBACK = 6013;
    public static final int DEVICE_GET_DEVICE_ID_CALLBACK = 6014;
    public static final int DEVICE_LAUNCH_URI_CALLBACK = 6015;

    /**
     * The String payload of these codes is a package name for DEVICE_RUN_APPLICATION and the
     * page's JSON for the two email codes.
     */
    public static final int DEVICE_RUN_APPLICATION = 12001;
    public static final int DEVICE_SEND_LOG = 12002;
    public static final int DEVICE_SEND_DATABASE = 12003;

    // ALARM
    public static final int ALARM_GET_ALL_CALLBACK = 17001;
    /**
     * All four alarm reply codes are handled by one shared case. Each expects callback and a
     * result object.
     */
    public static final int ALARM_CREATION_FINISHED_CALLBACK = 17002;
    public static final int ALARM_REMOVE_FINISHED_CALLBACK = 17003;
    public static final int ALARM_REMOVE_ALL_FINISHED_CALLBACK = 17004;

    /**
     * Both payment replies expect a JSONObject with callback and a result object. That object is
     * passed to the page as the single argument.
     */
    public static final int PAYMENT_PURCHASE_CALLBACK = 7001;
    public static final int PAYMENT_INFO_CALLBACK = 7002;

    /**
     * Device requests are routed through the handler so they run on its thread.
     * DEVICE_HIDE_SPINNER, DEVICE_FORCE_SCREEN_REFRESH and DEVICE_SHOW_SOFT_KEYBOARD carry no
     * payload.
     */
    public static final int DEVICE_DISPLAY_SPINNER = 9001;
    public static final int DEVICE_HIDE_SPINNER = 9002;
    public static final int DEVICE_DISPLAY_MESSAGE_BOX = 9003;
    public static final int DEVICE_DISPLAY_CONFIRMATION_BOX = 9004;
    public static final int DEVICE_EXIT_APP = 9005;
    public static final int DEVICE_FORCE_SCREEN_REFRESH = 9006;
    public static final int DEVICE_SHOW_SOFT_KEYBOARD = 9007;

    public static final int DEVICE_GET_LOG_FILE = 9010;
    public static final int DEVICE_GET_SCREENSHOT = 9011;
    public static final int DEVICE_GET_GUID = 9012;
    public static final int DEVICE_CLEAR_COOKIE = 9013;

    public static final int LESSON_RUN_URL = 10002;

    public static final int RELEASE_QASAR_SOCKET = 11001;

    /**
     * REPORT_WEB_VIEW_LOADING_PROGRESS carries the progress value in arg1 rather than in obj.
     */
    public static final int REPORT_WEB_VIEW_LOADING_PROGRESS = 13001;
    public static final int REPORT_WEB_VIEW_FINISH_LOADING = 13002;

    // Image picker handler messages
    public static final int IMAGE_PICKER_IS_SOURCE_TYPE_AVAILABLE = 15001;
    /**
     * The image picker requests forward the page's String. The _CALLBACK codes expect callback
     * plus optional uri and previewUri, or data for the base64 reply.
     */
    public static final int IMAGE_PICKER_PICK_IMAGE = 15002;
    public static final int IMAGE_PICKER_PICK_IMAGE_CALLBACK = 15003;
    public static final int IMAGE_PICKER_TAKE_PICTURE = 15004;
    public static final int IMAGE_PICKER_TAKE_PICTURE_CALLBACK = 15005;
    public static final int IMAGE_PICKER_CLIP_IMAGE = 15006;
    public static final int IMAGE_PICKER_CLIP_IMAGE_CALLBACK = 15007;
    public static final int IMAGE_PICKER_GET_BASE64_DATA = 15008;
    public static final int IMAGE_PICKER_GET_BASE64_DATA_CALLBACK = 15009;

    // Notification handler messages
    public static final int NOTIFICATION_ARRIVE_CALLBACK = 16001;
    /**
     * The three notification replies share one case, which passes the data field through
     * toJsLiteral.
     */
    public static final int NOTIFICATION_OPEN_CALLBACK = 16002;
    public static final int NOTIFICATION_ID_RECEIVE_CALLBACK = 16003;

    /**
     * For animation codes, arg1 is the action manager id asked of the Director.
     * SET_SPEED_BY_ACTION_ID ignores arg1 and finds the action by the id in its JSON.
     */
    public static final int RUN_ACTION_ON_TARGET = 18001;
    public static final int REMOVE_ALL_ACTION_FROM_MANAGER = 18002;
    public static final int ASSOCIATE_MANAGER_WITH_VIEW = 18003;
    public static final int SET_SPEED_BY_ACTION_ID = 18004;
    public static final int REMOVE_ACTION_FROM_TARGET = 18005;

    public static final int RENDER_VIEW = 19001;
    public static final int RENDER_VIEWS = 19002;
    public static final int SEND_MESSAGE = 19003;
    public static final int REMOVE_VIEWS = 19004;

    // VOIP handler messages
    public static final int VOIP_CALLBACK = 20000;
    /**
     * VOIP_CALLBACK carries a JSONObject reply. Every other VOIP code forwards the page's String
     * to the matching VoipAPI method.
     */
    public static final int VOIP_INITIALIZE = 20001;
    public static final int VOIP_AUTHORIZE = 20002;
    public static final int VOIP_IS_AUTHORIZED = 20003;
    public static final int VOIP_DEAUTHORIZE = 20004;
    public static final int VOIP_GET_NEXT_AVAILABLE_TIMES = 20005;
    public static final int VOIP_CREATE_SESSION_REQUEST = 20006;
    public static final int VOIP_CANCEL_SESSION_REQUEST = 20007;
    public static final int VOIP_GET_SESSION_REQUEST = 20008;
    public static final int VOIP_START_SESSION = 20009;
    public static final int VOIP_IS_STARTING_SESSION = 20010;
    public static final int VOIP_SEND_SESSION_FEEDBACK = 20011;
    public static final int VOIP_START_AV_TEST = 20012;

    /**
     * Shared by all instances and by both the audio and the video pause/resume methods. Resuming
     * either kind therefore clears the flag for both kinds, and every constructor resets it to
     * false.
     */
    private static boolean is_global_paused;
    /**
     * Overwritten by every getInstance call and by setLastInstance, so it refers to the most
     * recently registered bridge. It stays null until one of those runs.
     */
    private static JavaBridge mLastInstance;

    private Context mContext;
    private WebView mWebView;
    private JavaScriptInterface javaBridge;
    private String mBaseUrl;
    private Handler mHandler;
    private RelativeLayout mVideoLayout;
    /**
     * Keyed by ids from mDrawingAPICounter, which start at 0. It is read and written only inside
     * handleMessage.
     */
    private SparseArray<DrawingAPI> drawingAPIMap;
    /**
     * Keyed by player ids from createPlayer.
     */
    private ConcurrentHashMap<Integer, AudioPlayer> audioPlayerMap; // the page pauses and resumes all players from its own thread
    /**
     * Keyed by player ids from createPlayer, which start at 1. CREATE_VIDEO and RELEASE_VIDEO
     * change it on the handler thread, and the pause/resume/release-all methods iterate it on
     * whichever thread calls them.
     */
    private HashMap<Integer, VideoPlayer> videoPlayerMap;

    /**
     * Each feature object is created once in the constructor with the Context and, except the
     * preference API, the shared mHandler. Fields without a getter are reached only through the
     * inner interface or the switch.
     */
    private NetworkAPI networkAPI;
    private LocalPreferenceAPI mLocalPreferenceAPI;
    private QasarAPI mQasarAPI;
    private DeviceAPI mDeviceAPI;
    private LocalizationAPI mLocalizationAPI;
    private PaymentsAPI mPaymentsAPI;
    private LessonAPI mLessonAPI;
    private DatabaseAPI mDatabaseAPI;
    private SNSAPI mSNSAPI;
    private ImagePickerAPI mImagePickerAPI;
    private NotificationAPI mNotificationAPI;
    private AlarmAPI mAlarmAPI;
    private VoipAPI mVoipAPI;

    /**
     * Despite the name, always constructs a new bridge, with its own handler and API objects, and
     * records it as the last instance before returning it.
     */
    public static JavaBridge getInstance(Context context, WebView webView) {
        mLastInstance = new JavaBridge(context, webView);
        return mLastInstance;
    }

    /**
     * Returns whichever bridge getInstance or setLastInstance stored most recently, or null before
     * either has run.
     */
    public static JavaBridge getLastInstance() {
        return mLastInstance;
    }

    /**
     * Replaces the shared reference without touching the previous bridge's players or
     * registrations.
     */
    public static void setLastInstance(JavaBridge bridge) {
        mLastInstance = bridge;
    }

    /**
     * Must be set before a CREATE_VIDEO message is handled. The reference current at that moment
     * is the one handed to the new VideoPlayer.
     */
    public void setVideoLayout(RelativeLayout videoLayout) {
        mVideoLayout = videoLayout;
    }

    /**
     * Read when CREATE_AUDIO, LOAD_AUDIO and DRAWING_CREATE_API are handled. Each of those uses
     * the value current at that moment, not the value current when the page made the call.
     */
    public void setBaseUrl(String url) {
        mBaseUrl = url;
    }

    public DeviceAPI getDeviceAPI() {
        return mDeviceAPI;
    }

    public QasarAPI getQasarAPI() {
        return mQasarAPI;
    }

    public SNSAPI getSNSAPI() {
        return mSNSAPI;
    }

    public ImagePickerAPI getImagePickerAPI() {
        return mImagePickerAPI;
    }

    public NotificationAPI getNotificationAPI() {
        return mNotificationAPI;
    }

    public JavaScriptInterface getJavaScriptInterface() {
        return javaBridge;
    }

    /**
     * Sets the shared flag before notifying players, so code that checks isGlobalPaused during
     * onSystemPause already sees true. Each player is fetched by key from the live map.
     */
    public void pauseAllVideo() {
        is_global_paused = true;

        for (Integer id : videoPlayerMap.keySet()) {
            VideoPlayer videoPlayer = videoPlayerMap.get(id);
            videoPlayer.onSystemPause();
        }
    }

    /**
     * Clears the shared flag first, which also marks audio as not paused, then calls
     * onSystemResume on every video player in the map.
     */
    public void resumeAllVideo() {
        is_global_paused = false;

        for (Integer id : videoPlayerMap.keySet()) {
            VideoPlayer videoPlayer = videoPlayerMap.get(id);
            videoPlayer.onSystemResume();
        }
    } 
    
    /**
     * Releases every audio player and then empties the map, so later audio messages for those ids
     * fail their containsKey checks and are ignored. If any release throws, the loop stops and the
     * map is left uncleared; the exception is only printed.
     */
    public void releaseAllAudio() {    	
    	try {
			if(audioPlayerMap!=null) {
				for (Integer id : audioPlayerMap.keySet()) {
					AudioPlayer audioPlayer = audioPlayerMap.get(id);
					audioPlayer.release();
				}
				audioPlayerMap.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Unlike the per-id RELEASE_VIDEO case, which calls release, this calls onDestroy on each
     * player before clearing the map. An exception stops the loop and leaves the map as it was.
     */
    public void releaseAllVideo() {
    	try {
			if(videoPlayerMap!=null) {
				for (Integer id : videoPlayerMap.keySet()) {
					VideoPlayer videoPlayer = videoPlayerMap.get(id);
					videoPlayer.onDestroy();
				}
				videoPlayerMap.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Reports the static flag last written by any pause or resume method, or by a constructor.
     */
    public static boolean isGlobalPaused() {
    	return is_global_paused;
    }

    private static String toJsString(String value) {
        return JSONObject.quote(value).replace("%", "\\u0025");
    }

    /**
     * Turns JSON text into a JavaScript literal of the same kind: an object, array, number,
     * boolean or null stays structural, and anything that does not parse is passed as a quoted
     * string.
     */
    private static String toJsLiteral(String json) {
        try {
            // JSONTokener.nextValue reads only the first value. Unquoted words are accepted as
            // strings, so the result may be a JSONObject, JSONArray, String, Number, Boolean or
            // JSONObject.NULL.
            Object value = new JSONTokener(json).nextValue();
            // Wrapping the value in a one-element array lets JSONArray serialize any of those
            // types, including quoting a bare string. Trimming the first and last character then
            // strips the brackets. For example, {"a":1} becomes [{"a":1}] and then {"a":1}, while
            // hello becomes ["hello"] and then "hello".
            String literal = new JSONArray().put(value).toString();
            // JSONArray.toString can return null when serialization fails. In that case, as after
            // a parse error, the raw text goes through toJsString.
            if (literal != null) {
                return literal.substring(1, literal.length() - 1).replace("%", "\\u0025");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached on a parse error or a null serialization. The whole input is quoted as a string
        // so the page still receives a valid argument.
        return toJsString(json);
    }
    
    /**
     * The order of steps matters. The maps and the inner interface are created first, then the
     * Handler that uses them, then the API objects that receive the Handler, and the interface is
     * registered with the WebView last.
     */
    public JavaBridge(Context context, WebView webView) {
        mContext = context;
        mWebView = webView;

        audioPlayerMap = new ConcurrentHashMap<Integer, AudioPlayer>();
        videoPlayerMap = new HashMap<Integer, VideoPlayer>();
        drawingAPIMap = new SparseArray<DrawingAPI>();

        javaBridge = new JavaScriptInterface();

        // The Director singleton is started here and captured by the handler's animation cases,
        // which ask it for action managers by id.
        Director director = Director.getInstance();
        director.start();

        // The no-argument Handler constructor binds to the Looper of the constructing thread, and
        // throws if that thread has none. Every case below therefore runs on the thread that built
        // the bridge, which is where WebView and view calls are made.
        mHandler = new Handler() {
            // Remembers the URL of the last LOAD_AUDIO, across all players, until a PLAY_AUDIO
            // resets it.
            String prevAudioUrl = "";

            // Resolves a view in two steps, drawing API id then view id. The apiId must name a
            // created drawing API, since a missing one yields null and the next call would throw
            // NullPointerException.
            final private UIEntity getView(int apiId, int viewId) {
                DrawingAPI drawingApi = drawingAPIMap.get(apiId);
                return drawingApi.getViewById(viewId);
            }

            @Override
            public void handleMessage(Message msg) {
                // Request codes carry the page's String and reply codes carry a JSONObject. Most
                // cases catch only JSONException, so a payload of the other type throws
                // ClassCastException out of handleMessage.
                switch (msg.what) {
                    // Parses on the handler thread and lets SNSAPI perform the share. Its reply
                    // comes back later under SNS_SHARE_CALLBACK.
                    case SNS_SHARE:
                        try {
                            JSONObject json = new JSONObject((String)msg.obj);
                            mSNSAPI.share(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case SNS_SHARE_CALLBACK:
                    case SNS_AUTH_CALLBACK:
                        try {
                            JSONObject json = (JSONObject)msg.obj;
                            String callback = json.getString("callback");
                            String result = json.getString("result");
                            // The result is inserted as raw text, so it must already be a
                            // JavaScript expression such as JSON. For example, callback 7 and
                            // result true give javascript:NativeBridge.resultForCallback(7,
                            // [true]).
                            String js = "javascript:NativeBridge.resultForCallback("+callback+", ["+result+"])";
                            Log.d("js callback", js);
                            mWebView.loadUrl(js);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case SNS_CAN_SHARE:
                        try {
                            JSONObject json = new JSONObject((String)msg.obj);
                            // Answered immediately on the handler thread. The page's own JSON
                            // names its callback resultCallback, unlike the callback key used in
                            // reply payloads.
                            String callback = json.getString("resultCallback");
                            boolean result = mSNSAPI.canShare(json);
                            String js = "javascript:NativeBridge.resultForCallback("+callback+", ["+result+"])";
                            mWebView.loadUrl(js);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;
                    case SNS_CAN_LOGIN:
                        try {
                            JSONObject json = new JSONObject((String)msg.obj);
                            String callback = json.getString("resultCallback");
                            // Works like SNS_CAN_SHARE: canLogin's boolean is printed as true or
                            // false inside the argument array.
                            boolean result = mSNSAPI.canLogin(json);
                            String js = "javascript:NativeBridge.resultForCallback("+callback+", ["+result+"])";
                            mWebView.loadUrl(js);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;
                    case SNS_AUTH:
                        try {
                            JSONObject json = new JSONObject((String)msg.obj);
                            // Authorization continues inside SNSAPI. Its result returns through
                            // SNS_AUTH_CALLBACK, which shares the share-reply case above.
                            mSNSAPI.authorize(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case CREATE_VIDEO:
                        try {
                            JSONObject json = new JSONObject((String)msg.obj);

                            // Page coordinates are shifted by the WebView's offset within its
                            // parent so the player lines up with the page. For example, left 10
                            // with a WebView left of 50 becomes 60. A missing key is left absent
                            // rather than defaulted.
                            if (json.has("left")) {
                                json.put("left", json.getInt("left") + mWebView.getLeft());
                            }
                            if (json.has("top")) {
                                json.put("top", json.getInt("top") + mWebView.getTop());
                            }

                            Log.d("PlatformAPI", "CREATE_VIDEO id=" + msg.arg1 + "params=" + json.toString());
                            // The player receives the video layout and the Handler as they are
                            // now, and is stored under the id createPlayer already returned to the
                            // page.
                            VideoPlayer videoPlayer = new VideoPlayer(mContext, mVideoLayout, mWebView, json, mHandler);
                            videoPlayerMap.put(msg.arg1, videoPlayer);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case LOAD_VIDEO:
                        // The containsKey guard, repeated in every player case, drops messages for
                        // ids that were never created or were already released, for example a play
                        // after release.
                        if (videoPlayerMap.containsKey(msg.arg1)) {
                            try {
                                JSONObject json = new JSONObject((String)msg.obj);
                                Log.d("PlatformAPI", "LOAD_VIDEO id=" + msg.arg1 + "params=" + json.toString());
                                videoPlayerMap.get(msg.arg1).load(json);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case PLAY_VIDEO:
                        if (videoPlayerMap.containsKey(msg.arg1)) {
                            Log.d("PlatformAPI", "PLAY_VIDEO id=" + msg.arg1);
                            videoPlayerMap.get(msg.arg1).play();
                        }
                        break;
                    case PLAY_SEEK:
                        if (videoPlayerMap.containsKey(msg.arg1)) {
                            try {
                                JSONObject json = new JSONObject((String)msg.obj);
                                int start, end, volume;
                                
                                // Missing fields get defaults. For example, {"start":5} gives
                                // start 5, end -100 and volume 100. A field that is present but
                                // not numeric makes getInt throw, and the message is dropped.
                                if(json.has("start"))
                                	start = json.getInt("start");  
                                else
                                	start = 0;
                                
                                if(json.has("end"))
                                	end = json.getInt("end"); 
                                else
                                	end = -100;		// default when no end is given
                                
                                if(json.has("volume"))
                                	volume = json.getInt("volume"); 
                                else
                                	volume = 100;
                                	
                                Log.d("PlatformAPI", "PLAY_SEEK id=" + msg.arg1);
                                // The volume is applied before seeking, so playback that starts
                                // inside playSeek already uses the requested level.
                                videoPlayerMap.get(msg.arg1).setVolume(volume);
                                videoPlayerMap.get(msg.arg1).playSeek(start, end);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case SET_VOLUME:
                        // Only video players get here, because setVolume routes audio to code 0.
                        // The volume key is required, and a missing one throws; it is caught by
                        // the broad Exception clause and printed.
                        if (videoPlayerMap.containsKey(msg.arg1)) {
                        	Log.d("PlatformAPI", "MUTE_VIDEO id=" + msg.arg1);
                            try {
                            	JSONObject json = new JSONObject((String)msg.obj);
                                videoPlayerMap.get(msg.arg1).setVolume(json.getInt("volume"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case PAUSE_VIDEO:
                        if (videoPlayerMap.containsKey(msg.arg1)) {
                            Log.d("PlatformAPI", "PAUSE_VIDEO id=" + msg.arg1);
                            videoPlayerMap.get(msg.arg1).pause();
                        }
                        break;
                    case STOP_VIDEO:
                        if (videoPlayerMap.containsKey(msg.arg1)) {
                            Log.d("PlatformAPI", "STOP_VIDEO id=" + msg.arg1);
                            videoPlayerMap.get(msg.arg1).stop();
                        }
                        break;
                    case RELEASE_VIDEO:
                        if (videoPlayerMap.containsKey(msg.arg1)) {
                            Log.d("PlatformAPI", "RELEASE_VIDEO id=" + msg.arg1);
                            // Releases the player and then removes it from the map. From then on,
                            // messages for this id fail the guard and are ignored.
                            videoPlayerMap.get(msg.arg1).release();
                            videoPlayerMap.remove(msg.arg1);
                        }
                        break;
                    case HIDE_PLAYER:
                        if (videoPlayerMap.containsKey(msg.arg1)) {
                            Log.d("PlatformAPI", "HIDE_PLAYER id=" + msg.arg1);
                            // Hiding only changes the player's visibility through hide. The player
                            // stays in the map and can be shown again with UNHIDE_PLAYER.
                            videoPlayerMap.get(msg.arg1).hide();
                        }
                        break;
                    case UNHIDE_PLAYER:
                        if (videoPlayerMap.containsKey(msg.arg1)) {
                            Log.d("PlatformAPI", "UNHIDE_PLAYER id=" + msg.arg1);
                            videoPlayerMap.get(msg.arg1).unhide();
                        }
                        break;
                    case PROGRESS_VIDEO_CALLBACK:
                        try {
                            JSONObject json = (JSONObject) msg.obj;
                            String callback = json.getString("callback");
                            int position = json.getInt("position");
                            int duration = json.getInt("duration");
                            // Locale.US keeps %d in ASCII digits whatever the device locale. For
                            // example, callback 4, position 1200 and duration 5000 give
                            // javascript:NativeBridge.resultForCallback(4,[1200,5000]).
                            String url = String.format(Locale.US, "javascript:NativeBridge.resultForCallback(%s,[%d,%d])", callback, position, duration);
                            mWebView.loadUrl(url);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case CREATE_AUDIO:
                        try {
                            JSONObject json = new JSONObject((String)msg.obj);
                            Log.d("PlatformAPI", "CREATE_AUDIO params=" + json.toString());
                            // Audio players receive mBaseUrl at creation and again on every load.
                            // Unlike video, no coordinates are adjusted.
                            AudioPlayer audioPlayer = new AudioPlayer(mContext, mWebView, json, mBaseUrl, mHandler);
                            audioPlayerMap.put(msg.arg1, audioPlayer);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case LOAD_AUDIO:
                        if (audioPlayerMap.containsKey(msg.arg1)) {
                            try {
                                JSONObject json = new JSONObject((String)msg.obj);
                                Log.d("PlatformAPI", "LOAD_AUDIO id=" + msg.arg1 + "params=" + json.toString());
                                // url is required here. A load without it throws JSONException, so
                                // the load is skipped and prevAudioUrl stays unchanged.
                                String url = json.getString("url");

                                // Loading the same URL twice with no play in between is only
                                // logged. The load below still proceeds.
                                if (prevAudioUrl.equals(url)) {
                                    Log.e("PlatformAPI", "LOAD_AUDIO twice with same name");
                                }

                                prevAudioUrl = url;

                                AudioPlayer audioPlayer = audioPlayerMap.get(msg.arg1);
                                audioPlayer.load(json, mBaseUrl);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case PLAY_AUDIO:
                        if (audioPlayerMap.containsKey(msg.arg1)) {
                            Log.d("PlatformAPI", "PLAY_AUDIO id=" + msg.arg1);
                            // Clearing the remembered URL means the next load of the same file
                            // after a play is not reported as a repeat.
                            prevAudioUrl = "";
                            audioPlayerMap.get(msg.arg1).play();
                        }
                        break;
                    case PAUSE_AUDIO:
                        if (audioPlayerMap.containsKey(msg.arg1)) {
                            Log.d("PlatformAPI", "PAUSE_AUDIO id=" + msg.arg1);
                            audioPlayerMap.get(msg.arg1).pause();
                        }
                        break;
                    case STOP_AUDIO:
                        if (audioPlayerMap.containsKey(msg.arg1)) {
                            Log.d("PlatformAPI", "STOP_AUDIO id=" + msg.arg1);
                            audioPlayerMap.get(msg.arg1).stop();
                        }
                        break;
                    case RELEASE_AUDIO:
                        if (audioPlayerMap.containsKey(msg.arg1)) {
                            Log.d("PlatformAPI", "RELEASE_AUDIO id=" + msg.arg1);
                            audioPlayerMap.get(msg.arg1).release();
                            // Removal follows release, so a later play or stop for this id is
                            // ignored by the guard.
                            audioPlayerMap.remove(msg.arg1);
                        }
                        break;
                    case PROGRESS_AUDIO_CALLBACK:
                        try {
                            JSONObject json = (JSONObject) msg.obj;
                            String callback = json.getString("callback");
                            int position = json.getInt("position");
                            int duration = json.getInt("duration");
                            // Same format as the video progress case, with position and duration
                            // as integers in the argument array.
                            String url = String.format(Locale.US, "javascript:NativeBridge.resultForCallback(%s,[%d,%d])", callback, position, duration);
                            mWebView.loadUrl(url);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case DRAWING_CREATE_API:
                        try {
                            JSONObject json = new JSONObject((String)msg.obj);
                            // One DrawingAPI is created per id. It gets the WebView, the base URL
                            // current at this moment and the Handler, so it can post
                            // DRAWING_CALLBACK and click messages.
                            DrawingAPI api = new DrawingAPI(mWebView, json, mBaseUrl, mHandler);
                            drawingAPIMap.put(msg.arg1, api);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case DRAWING_DRAW_VIEW:
                        try {
                            DrawingAPI api = drawingAPIMap.get(msg.arg1);
                            // Drawing messages for an id with no created API are ignored. This
                            // also covers a draw that was queued after a destroy.
                            if (api != null) {
                                JSONObject json = new JSONObject((String)msg.obj);
                                api.drawView(json);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case DRAWING_DRAW_VIEWS:
                        try {
                            DrawingAPI api = drawingAPIMap.get(msg.arg1);
                            if (api != null) {
                                // Elements are drawn in array order. A non-object element throws
                                // JSONException, which stops the loop with the earlier elements
                                // already drawn.
                                JSONArray arr = new JSONArray((String)msg.obj);
                                for (int i = 0; i < arr.length(); ++i) {
                                    api.drawView(arr.getJSONObject(i));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case DRAWING_REMOVE_VIEW:
                        try {
                            DrawingAPI api = drawingAPIMap.get(msg.arg1);
                            if (api != null) {
                                JSONObject json = new JSONObject((String)msg.obj);
                                api.removeView(json);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case DRAWING_REMOVE_VIEWS:
                        try {
                            DrawingAPI api = drawingAPIMap.get(msg.arg1);
                            if (api != null) {
                                // Removal works element by element like DRAWING_DRAW_VIEWS, and a
                                // bad element stops the loop in the same way.
                                JSONArray arr = new JSONArray((String)msg.obj);
                                for (int i = 0; i < arr.length(); ++i) {
                                    api.removeView(arr.getJSONObject(i));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case DRAWING_CALLBACK:
                        try {
                            JSONObject json = (JSONObject) msg.obj;
                            String callback = json.getString("callback");
                            // The whole payload is passed as the only argument. For example,
                            // doWhenReady(3) yields
                            // javascript:NativeBridge.resultForCallback(3,[{"callback":3}]),
                            // because getString turns the stored int into text.
                            String urlToLoad = "javascript:NativeBridge.resultForCallback("+callback + ",["+msg.obj+"])";
                            mWebView.loadUrl(urlToLoad);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case DRAWING_CLICK_HANDLED:
                        Log.v("MY", "handler received click handled");
                        // Called on the class rather than on any drawing id, so it is not tied to
                        // a particular surface.
                        DrawingAPI.onClickHandled();
                        break;
                    case DRAWING_DESTROY:
                        // This declaration sits directly in the switch block, so its scope covers
                        // every later case. DRAWING_CREATE_LAYOUT2 below therefore assigns it
                        // instead of declaring its own.
                        DrawingAPI api = drawingAPIMap.get(msg.arg1);
                        if (api != null) {
                            api.destroy();
                        }
                        break;
                    case DRAWING_CREATE_LAYOUT2:
                        try {
                            // There is no null check, so arg1 must name a created drawing API.
                            // arg2 is the screen id, and view 0 of that API is passed as the third
                            // argument.
                            api = drawingAPIMap.get(msg.arg1);
                            api.createLayout2(msg.arg2, new JSONObject((String)msg.obj), api.getViewById(0));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case NETWORK_GET_JSON:
                    {
                        // Network requests are only forwarded. NetworkAPI holds mHandler and its
                        // results come back under the NETWORK_*_CALLBACK codes handled below.
                        networkAPI.getJSON((String)msg.obj);
                    }
                    break;
                    case NETWORK_GET_FILE:
                    {
                        networkAPI.getFile((String)msg.obj);
                    }
                    break;
                    case NETWORK_SEND_JSON:
                    {
                        networkAPI.sendJSON((String)msg.obj);
                    }
                    break;
                    case NETWORK_GET_IMAGE:
                    {
                        networkAPI.getImage((String)msg.obj);
                    }
                    break;
                    case NETWORK_GET_STRING:
                    {
                        networkAPI.getString((String)msg.obj);
                    }
                    break;
                    case NETWORK_IS_CONNECTED:
                    {
                        networkAPI.isConnected((String)msg.obj);
                    }
                    break;
                    case NETWORK_GET_JSON_CALLBACK:
                        try {
                            JSONObject json = (JSONObject) msg.obj;
                            String callback = json.getString("callback");
                            int errorCode = json.optInt("errorCode", 0);
                            // The result becomes a structured literal when it is JSON and a quoted
                            // string otherwise. For example, {"ok":true} with no errorCode gives
                            // resultForCallback(id,[{"ok":true},0]).
                            String result = toJsLiteral(json.getString("result"));
                            Log.d("Callback", "javascript:NativeBridge.resultForCallback(" + callback + ",[" + result + "," + errorCode + "])");

                            mWebView.loadUrl("javascript:NativeBridge.resultForCallback(" + callback + ",[" + result +"," + errorCode +"])");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case NETWORK_GET_FILE_CALLBACK:
                        try {
                            JSONObject json = (JSONObject) msg.obj;
                            String callback = json.getString("callback");
                            int errorCode = json.optInt("errorCode", 0);
                            // File results are always passed as a quoted string, even when the
                            // text looks like JSON.
                            String result = toJsString(json.getString("result"));

                            Log.d("Callback", "javascript:NativeBridge.resultForCallback(" + callback + ",[" + result +"," + errorCode  + "])");

                            mWebView.loadUrl("javascript:NativeBridge.resultForCallback(" + callback + ",[" + result + "," + errorCode + "])");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case NETWORK_SEND_JSON_CALLBACK:
                        try {
                            JSONObject json = (JSONObject) msg.obj;
                            String callback = json.getString("callback");
                            String result = json.getString("result");
                            int errorCode = json.optInt("errorCode", 0);
                            
                            // result may be a JSON object or a plain string
                            try {
                            	// Only a JSON object takes this path: it is re-serialized and its
                            	// % signs escaped. A JSON array fails new JSONObject and falls
                            	// through, so [1,2] reaches the page as the string "[1,2]".
                            	result = new JSONObject(result).toString().replace("%", "\\u0025");
                            	Log.d("Callback", "javascript:NativeBridge.resultForCallback(" + callback + ",[" + result + "," + errorCode  + "])");
                                mWebView.loadUrl("javascript:NativeBridge.resultForCallback(" + callback + ",[" + result + "," + errorCode + "])");
                            } catch (JSONException jsonException) {
                            	// Whitespace runs are collapsed to single spaces before quoting,
                            	// so line breaks in a plain-text or HTML reply become one line.
                            	result = toJsString(result.replaceAll("\\s+", " "));
                            	Log.d("Callback", "javascript:NativeBridge.resultForCallback(" + callback + ",[" + result +"," + errorCode  + "])");
                                mWebView.loadUrl("javascript:NativeBridge.resultForCallback(" + callback + ",[" + result + "," + errorCode + "])");
                            }
                            
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case NETWORK_GET_IMAGE_CALLBACK:
                        try {
                            JSONObject json = (JSONObject) msg.obj;
                            String callback = json.getString("callback");
                            int errorCode = json.optInt("errorCode", 0);
                            String result = json.getString("result");

                            String data;

                            // On success, result is appended to the provider's authority URI and
                            // passed as a string. On an error, result is passed through
                            // toJsLiteral so a JSON error body stays structured.
                            if (errorCode == 0) {
                                data = toJsString(AllatraContractBase.AUTHORITY_URI + result);
                            } else {
                                data = toJsLiteral(result);
                            }

                            Log.d("Callback", "javascript:NativeBridge.resultForCallback(" + callback + ",[" + data + "," + errorCode  + "])");
                            mWebView.loadUrl("javascript:NativeBridge.resultForCallback(" + callback + ",[" + data + "," + errorCode + "])");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case NETWORK_GET_STRING_CALLBACK:
                        try {
                            JSONObject json = (JSONObject) msg.obj;

                            String callback = json.getString("callback");
                            int errorCode = json.optInt("errorCode", 0);
                            String result = json.getString("result");

                            // Every run of whitespace, including newlines and tabs, becomes one
                            // space. For example, "a\n\n b" becomes "a b" before quoting.
                            result = result.replaceAll("\\s+", " ");

                            String jsMessage = "javascript:NativeBridge.resultForCallback(" + callback + ",[" + toJsString(result) + "," + errorCode + "])";
                            Log.d("Callback", jsMessage);
                            mWebView.loadUrl(jsMessage);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case NETWORK_IS_CONNECTED_CALLBACK:
                        try {
                            JSONObject json = (JSONObject) msg.obj;

                            String callback = json.getString("callback");
                            // getBoolean also accepts the strings true and false. The value is
                            // printed as a bare true or false literal.
                            boolean result = json.getBoolean("result");

                            String url = "javascript:NativeBridge.resultForCallback(" + callback + ",[" + result +"])";
                            Log.d("Callback", url);
                            mWebView.loadUrl(url);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                        
                    case NETWORK_ERROR_CALLBACK:
                        try {
                            JSONObject json = (JSONObject) msg.obj;
                            String callback = json.getString("callback");
                            int errorCode = json.optInt("errorCode", 0);
                            // Error text is always quoted as a string and is followed by the
                            // errorCode, which defaults to 0 when absent.
                            String result = toJsString(json.getString("result"));
                            Log.d("Callback", "javascript:NativeBridge.resultForCallback(" + callback + ",[" + result +"," + errorCode  + "])");

                            mWebView.loadUrl("javascript:NativeBridge.resultForCallback(" + callback + ",[" + result + "," + errorCode + "])");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case NETWORK_SEND_MULTIPART_DATA_CALLBACK:
                        try {
                            JSONObject json = (JSONObject) msg.obj;
                            String callback = json.getString("callback");
                            // The result goes through toJsLiteral like the get-JSON reply, but the
                            // log line is skipped.
                            String result = toJsLiteral(json.getString("result"));
                            int errorCode = json.optInt("errorCode", 0);

                            String js = "javascript:NativeBridge.resultForCallback("+callback+",["+result+","+errorCode+"])";
                            mWebView.loadUrl(js);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case NETWORK_CLEAR_CACHE_CALLBACK:
                        try {
                            // This payload is the page's String posted by clearCache after the
                            // cache is already cleared. The callback is named resultCallback and
                            // is invoked with no argument array.
                            JSONObject json = new JSONObject((String)msg.obj);
                            String callback = json.getString("resultCallback");
                            String js = "javascript:NativeBridge.resultForCallback("+callback+")";
                            mWebView.loadUrl(js);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case NETWORK_SEND_MULTIPART_DATA:
                    {
                        // Multipart uploads are forwarded like the other requests. Their reply
                        // arrives as NETWORK_SEND_MULTIPART_DATA_CALLBACK.
                        networkAPI.sendMultipartData((String) msg.obj);
                    }
                    break;

                    case LOCALIZATION_GET_SYSTEM_LANGUAGE_CALLBACK:
                        try {
                            JSONObject json = (JSONObject) msg.obj;
                            String callback = json.getString("callback");
                            // The language value is placed between literal double quotes rather
                            // than through toJsString.
                            String sysLang = json.getString("sysLang");

                            Log.d("Callback", "javascript:NativeBridge.resultForCallback("+callback+",[\""+sysLang+"\"])");
                            mWebView.loadUrl("javascript:NativeBridge.resultForCallback("+callback+",[\""+sysLang+"\"])");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;

                    case LOCALIZATION_IS_LANGUAGE_NOTIFICATION_SUPPORTED_CALLBACK:
                        try {
                            JSONObject json = (JSONObject) msg.obj;
                            String callback = json.getString("callback");
                            // The flag is printed as a bare boolean.
                            Boolean supported = json.getBoolean("supported");

                            Log.d("Callback", "javascript:NativeBridge.resultForCallback("+callback+",["+supported+"])");
                            mWebView.loadUrl("javascript:NativeBridge.resultForCallback("+callback+",["+supported+"])");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;

                    case LOCALIZATION_GET_USER_LANGUAGE_CALLBACK:
                        try {
                            JSONObject json = (JSONObject) msg.obj;
                            String callback = json.getString("callback");
                            // The user language is passed as a quoted string in the same format as
                            // the system language reply.
                            String userLang = json.getString("userLang");

                            Log.d("Callback", "javascript:NativeBridge.resultForCallback("+callback+",[\""+userLang+"\"])");
                            mWebView.loadUrl("javascript:NativeBridge.resultForCallback("+callback+",[\""+userLang+"\"])");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;

                    case DEVICE_SET_DEVICE_KEYS_LISTENER_CALLBACK:
                        try {
                            JSONObject json = (JSONObject) msg.obj;
                            // Key events name their callback keysCallback. The key value is passed
                            // as a quoted string.
                            String keysCallback = json.getString("keysCallback");
                            String key = json.getString("key");

                            Log.d("Callback", "javascript:NativeBridge.resultForCallback("+keysCallback+",[\""+key+"\"])");
                            mWebView.loadUrl("javascript:NativeBridge.resultForCallback("+keysCallback+",[\""+key+"\"])");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;

                    case DEVICE_SET_ON_PAUSE_LISTENER_CALLBACK:
                        try {
                            // The pause and resume notifications call the page with no argument
                            // array at all.
                            String pauseCallback = ((JSONObject) msg.obj).getString("pauseCallback");
                            Log.d("Callback", "javascript:NativeBridge.resultForCallback("+pauseCallback+")");
                            mWebView.loadUrl("javascript:NativeBridge.resultForCallback("+pauseCallback+")");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;

                    case DEVICE_SET_ON_RESUME_LISTENER_CALLBACK:
                        try {
                            String resumeCallback = ((JSONObject) msg.obj).getString("resumeCallback");
                            Log.d("Callback", "javascript:NativeBridge.resultForCallback("+resumeCallback+")");
                            mWebView.loadUrl("javascript:NativeBridge.resultForCallback("+resumeCallback+")");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;

                    case DEVICE_IS_LANDSCAPE_CALLBACK:
                        try {
                            JSONObject json = (JSONObject) msg.obj;
                            String callback = json.getString("callback");
                            // The landscape flag is printed as a bare boolean, like the
                            // language-support flag.
                            Boolean landscape = json.getBoolean("landscape");

                            Log.d("Callback", "javascript:NativeBridge.resultForCallback("+callback+",["+landscape+"])");
                            mWebView.loadUrl("javascript:NativeBridge.resultForCallback("+callback+",["+landscape+"])");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;

                    case DEVICE_DISPLAY_MESSAGE_BOX_CALLBACK:
                        try {
                            // The message box, spinner-cancel and confirmation replies all call
                            // the callback with no arguments.
                            String callback = ((JSONObject) msg.obj).getString("callback");
                            Log.d("Callback", "javascript:NativeBridge.resultForCallback("+callback+")");
                            mWebView.loadUrl("javascript:NativeBridge.resultForCallback("+callback+")");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case DEVICE_DISPLAY_SPINNER_CANCEL_CALLBACK:
                        try {
                            String callback = ((JSONObject) msg.obj).getString("callback");
                            Log.d("Callback", "javascript:NativeBridge.resultForCallback("+callback+")");
                            mWebView.loadUrl("javascript:NativeBridge.resultForCallback("+callback+")");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case DEVICE_DISPLAY_CONFIRMATION_BOX_CALLBACK:
                        try {
                            String callback = ((JSONObject) msg.obj).getString("callback");
                            Log.d("Callback", "javascript:NativeBridge.resultForCallback("+callback+")");
                            mWebView.loadUrl("javascript:NativeBridge.resultForCallback("+callback+")");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;

                    case DEVICE_BROWSER_PAGE_LOADED_CALLBACK:
                        try {
                            JSONObject json = (JSONObject) msg.obj;
                            String callback = json.getString("callback");
                            // result must be a JSON object, since getJSONObject throws otherwise.
                            // Its toString output is inserted as the single argument.
                            JSONObject result = json.getJSONObject("result");

                            String js = "javascript:NativeBridge.resultForCallback("+callback+", ["+result+"])";
                            Log.d("Browser load callback: ", js);
                            mWebView.loadUrl(js);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case DEVICE_BROWSER_PAGE_FAILED_CALLBACK:
                        try {
                            JSONObject json = (JSONObject) msg.obj;
                            String callback = json.getString("callback");
                            // The failure reply has the same shape as the page-loaded reply.
                            JSONObject result = json.getJSONObject("result");

                            String js = "javascript:NativeBridge.resultForCallback("+callback+", ["+result+"])";
                            Log.d("Browser failed callback: ", js);
                            mWebView.loadUrl(js);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                        
                    case DEVICE_BROWSER_PAGE_CANCELLED_CALLBACK: 
                        try {
                            // Cancellation carries no result, so the callback gets no argument
                            // array.
                            String callback = ((JSONObject) msg.obj).getString("callback");
                            String js = "javascript:NativeBridge.resultForCallback("+callback+")";
                            Log.d("Browser cancelled callback: ", js);
                            mWebView.loadUrl(js);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }                    	
                    	break;
                    case DEVICE_GET_DEVICE_INFO_CALLBACK:
                        try {
                            JSONObject json = (JSONObject) msg.obj;
                            // The indented toString(2) is used only for the log line. The URL
                            // below uses the compact form.
                            Log.d("getDeviceInfo json: ", json.toString(2));
                            String callback = json.getString("callback");
                            JSONObject result = json.getJSONObject("result");

                            String js = "javascript:NativeBridge.resultForCallback("+callback+", ["+result.toString()+"])";
                            Log.d("getDeviceInfo callback: ", js);
                            mWebView.loadUrl(js);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case DEVICE_GET_DEVICE_ID_CALLBACK:
                        try {
                            JSONObject json = (JSONObject) msg.obj;
                            Log.d("getDeviceId json: ", json.toString(2));
                            String callback = json.getString("callback");
                            // The device id reply has the same shape as the device-info reply,
                            // with a result object passed as the only argument.
                            JSONObject result = json.getJSONObject("result");

                            String js = "javascript:NativeBridge.resultForCallback("+callback+", ["+result.toString()+"])";
                            Log.d("getDeviceId callback: ", js);
                            mWebView.loadUrl(js);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;                        
                    case DEVICE_GET_SCREENSHOT_CALLBACK:
                        try {
                            JSONObject json = (JSONObject) msg.obj;
                            String callback = json.getString("callback");
                            String data = json.getString("data");
                            // The screenshot data is placed inside double quotes as is.
                            String js = "javascript:NativeBridge.resultForCallback("+callback+", [\"" + data + "\"])";
                            Log.d("getScreenshot callback: ", js);
                            mWebView.loadUrl(js);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case DEVICE_LAUNCH_URI_CALLBACK:
                        try {
                            JSONObject json = (JSONObject) msg.obj;
                            String callback = json.getString("callback");
                            JSONObject result = json.getJSONObject("result");
                            // errorCode is read from inside result, not from the top level, and
                            // defaults to 0. For example, result {"errorCode":2} gives
                            // [{"errorCode":2}, 2].
                            int errorCode = result.optInt("errorCode", 0);
                            String js = "javascript:NativeBridge.resultForCallback("+callback+", ["+result.toString()+", " + errorCode +"])";
                            Log.d("launchUri callback: ", js);
                            mWebView.loadUrl(js);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case DEVICE_ON_BACK_LISTENER_CALLBACK:
                        try {
                            String callback = ((JSONObject) msg.obj).getString("callback");
                            // The back event passes an empty argument array.
                            String js = "javascript:NativeBridge.resultForCallback("+callback+",[])";
                            Log.d("Callback", js);
                            mWebView.loadUrl(js);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;

                    case IMAGE_PICKER_IS_SOURCE_TYPE_AVAILABLE:
                        try {
                            JSONObject json = new JSONObject((String)msg.obj);
                            String sourceType = json.getString("sourceType");
                            String callback = json.getString("callback");

                            // Answered on the handler thread without waiting for a reply from
                            // ImagePickerAPI.
                            boolean result = mImagePickerAPI.isSourceTypeAvailable(sourceType);
                            String url = "javascript:NativeBridge.resultForCallback("+callback+",["+result+"])";
                            mWebView.loadUrl(url);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case IMAGE_PICKER_PICK_IMAGE: {
                        // Picking, taking, clipping and base64 requests are forwarded. Their
                        // results return under the matching _CALLBACK codes.
                        mImagePickerAPI.pickImage((String)msg.obj);
                    }
                    break;
                    case IMAGE_PICKER_PICK_IMAGE_CALLBACK:
                        try {
                            JSONObject json = (JSONObject) msg.obj;
                            String callback = json.getString("callback");
                            // optString yields an empty string when a key is missing, so a
                            // cancelled pick can still call back with "" in both positions.
                            String uri = json.optString("uri");
                            String previewUri = json.optString("previewUri");

                            String url = "javascript:NativeBridge.resultForCallback(" + callback + ",[\"" + uri + "\", \"" + previewUri + "\"])";
                            mWebView.loadUrl(url);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case IMAGE_PICKER_TAKE_PICTURE: {
                        mImagePickerAPI.takePicture((String)msg.obj);
                    }
                    break;
                    case IMAGE_PICKER_TAKE_PICTURE_CALLBACK:
                        try {
                            JSONObject json = (JSONObject) msg.obj;
                            String callback = json.getString("callback");
                            String uri = json.optString("uri");
                            String previewUri = json.optString("previewUri");

                            // Same two-string format as the pick reply.
                            String url = "javascript:NativeBridge.resultForCallback(" + callback + ",[\"" + uri + "\", \"" + previewUri + "\"])";
                            mWebView.loadUrl(url);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case IMAGE_PICKER_CLIP_IMAGE: {
                        mImagePickerAPI.clipImage((String)msg.obj);
                    }
                    break;
                    case IMAGE_PICKER_CLIP_IMAGE_CALLBACK:
                        try {
                            JSONObject json = (JSONObject) msg.obj;
                            String callback = json.getString("callback");
                            String uri = json.optString("uri");
                            String previewUri = json.optString("previewUri");

                            // Same two-string format as the pick reply.
                            String url = "javascript:NativeBridge.resultForCallback(" + callback + ",[\"" + uri + "\", \"" + previewUri + "\"])";
                            mWebView.loadUrl(url);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case IMAGE_PICKER_GET_BASE64_DATA: {
                        mImagePickerAPI.getBase64Data((String)msg.obj);
                    }
                    break;
                    case IMAGE_PICKER_GET_BASE64_DATA_CALLBACK:
                        try {
                            JSONObject json = (JSONObject) msg.obj;
                            String callback = json.getString("callback");
                            String data = json.getString("data");
                            // The base64 text is placed inside double quotes as is.
                            String js = "javascript:NativeBridge.resultForCallback("+callback+", [\"" + data + "\"])";
                            mWebView.loadUrl(js);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;

                    case NOTIFICATION_ARRIVE_CALLBACK:
                    case NOTIFICATION_OPEN_CALLBACK:
                    case NOTIFICATION_ID_RECEIVE_CALLBACK:
                        try {
                            JSONObject json = (JSONObject) msg.obj;
                            String callback = json.getString("callback");
                            // Notification data becomes a structured literal when it is JSON and a
                            // quoted string otherwise.
                            String data = toJsLiteral(json.getString("data"));
                            String js = "javascript:NativeBridge.resultForCallback("+callback+", ["+data+"])";
                            Log.d("JavaBridge", "callback: " + js);
                            mWebView.loadUrl(js);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;

                    case RUN_ACTION_ON_TARGET: {
                        try {
                            JSONObject json = new JSONObject((String) msg.obj);
                            int apiId = json.getInt("apiId");
                            int targetId = json.getInt("targetId");
                            JSONObject action = json.getJSONObject("action");

                            int managerId = msg.arg1;
                            UIEntity view = null;

                            // An apiId of -1 means the action has no view. A null target is then
                            // passed to runAction. Any other apiId must name a created drawing
                            // API.
                            if (apiId != -1) {
                                DrawingAPI drawingApi = drawingAPIMap.get(apiId);
                                view = drawingApi.getViewById(targetId);
                            }

                            // arg1 selects the manager through the Director captured when the
                            // handler was built.
                            director.getActionManager(managerId).runAction(action, view);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                    case REMOVE_ALL_ACTION_FROM_MANAGER: {
                        int managerId = msg.arg1;
                        // This message carries no payload. It clears the manager named by arg1.
                        director.getActionManager(managerId).removeAllActions();
                    }
                    break;
                    case ASSOCIATE_MANAGER_WITH_VIEW: {
                        try {
                            int managerId = msg.arg1;
                            JSONObject json = new JSONObject((String) msg.obj);
                            int apiId = json.getInt("apiId");
                            int targetId = json.getInt("targetId");

                            // getView resolves the target through the drawing API, so both ids
                            // must exist.
                            UIEntity target = getView(apiId, targetId);
                            director.getActionManager(managerId).associateWithTarget(target);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                    case SET_SPEED_BY_ACTION_ID: {
                        try {
                            JSONObject json = new JSONObject((String) msg.obj);
                            int id = json.getInt("id");
                            // Looks the action up through the Director singleton. A found action
                            // must be a Speed, since the cast throws ClassCastException for any
                            // other type. The double speed is narrowed to float.
                            Action action = Director.getInstance().findActionWithId(id);
                            if (action != null) {
                                double speed = json.getDouble("speed");
                                ((Speed)action).setSpeed((float)speed);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                    case REMOVE_ACTION_FROM_TARGET: {
                        try {
                            int managerId = msg.arg1;
                            // actionId is read from the page's JSON, and the manager is chosen by
                            // arg1.
                            int actionId = new JSONObject((String) msg.obj).getInt("actionId");
                            ActionManager manager = director.getActionManager(managerId);
                            manager.removeAction(actionId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                    case DATABASE_UPDATE_OR_INSERT:
                        try {
                            JSONObject json = new JSONObject((String)msg.obj);
                            // The insert or update runs in DatabaseAPI. Its status returns under
                            // DATABASE_UPDATE_OR_INSERT_CALLBACK.
                            mDatabaseAPI.updateOrInsert(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;
                    case DATABASE_UPDATE_OR_INSERT_CALLBACK:
                        try {
                            JSONObject json = (JSONObject) msg.obj;
                            String callback = json.getString("callback");
                            int errorCode = json.optInt("errorCode", 0);

                            // Only the error code is passed back, 0 when the reply has none.
                            String url = "javascript:NativeBridge.resultForCallback(" + callback + ",[" + errorCode + "])";
                            Log.d("Callback", url);
                            mWebView.loadUrl(url);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;
                    case DATABASE_SELECT_SQL:
                        try {
                            JSONObject json = new JSONObject((String)msg.obj);
                            // The select runs in DatabaseAPI. Its rows return under
                            // DATABASE_SELECT_SQL_CALLBACK.
                            mDatabaseAPI.selectSQL(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case DATABASE_SELECT_SQL_CALLBACK:
                        try {
                            JSONObject json = (JSONObject) msg.obj;
                            String callback = json.getString("callback");
                            int errorCode = json.optInt("errorCode", 0);
                            JSONObject jsonResult =  json.optJSONObject("result");

                            // A missing or non-object result is sent as {}, so the page always
                            // receives an object followed by the errorCode.
                            String url = "javascript:NativeBridge.resultForCallback(" + callback + ",[" +
                                    (jsonResult != null ? jsonResult.toString().replace("%", "\\u0025") : "{}")  + "," + errorCode + "])";
                            Log.d("Callback", url);
                            mWebView.loadUrl(url);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;

                    case DEVICE_GET_SCREENSHOT: {
                        // The root view is captured rather than the WebView alone, so the
                        // screenshot covers the whole window that contains it.
                        View container = mWebView.getRootView();
                        mDeviceAPI.getScreenshot(container, (String)msg.obj);
                    }
                    break;
                    case DEVICE_GET_GUID:
                        try {
                            JSONObject json = new JSONObject((String)msg.obj);
                            String callback = json.getString("callback");
                            // The GUID is read on the handler thread and returned inside double
                            // quotes.
                            String guid = mDeviceAPI.getGUID();

                            String js = "javascript:NativeBridge.resultForCallback("+callback+", [\"" + guid + "\"])";
                            Log.d("getGUID callback: ", js);
                            mWebView.loadUrl(js);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;
                    case DEVICE_CLEAR_COOKIE:
                        try {
                            JSONObject json = new JSONObject((String)msg.obj);
                            String callback = json.getString("callback");
                            String domain = json.getString("domain");

                            // The callback runs right after clearCookie returns and carries no
                            // argument array.
                            mDeviceAPI.clearCookie(domain);
                            String js = "javascript:NativeBridge.resultForCallback("+callback+")";
                            mWebView.loadUrl(js);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;
                    case LESSON_RUN_URL: {
                        // Lesson URLs are forwarded to LessonAPI on the handler thread.
                        mLessonAPI.runURL((String)msg.obj);
                    }
                    break;
                    case RELEASE_QASAR_SOCKET: {
                        // The socket is closed on the handler thread. The empty-string payload is
                        // not read.
                        mQasarAPI.closeSocket();
                    }
                    break;
                    case DEVICE_FORCE_SCREEN_REFRESH:
                       // Builds an ACTION_DOWN event at (1,1) with both times set to now and
                       // metaState 0, then dispatches it to the WebView as if it were a touch.
                       int pozX = 1, pozY = 1;
                       MotionEvent ev = MotionEvent.obtain(SystemClock.uptimeMillis(),
                               SystemClock.uptimeMillis(),
                               MotionEvent.ACTION_DOWN,
                               pozX,
                               pozY,
                               0);

                       // Only a down event is sent; no matching up event follows.
                       mWebView.dispatchTouchEvent(ev);

                        break;
                    case DEVICE_SHOW_SOFT_KEYBOARD:
                        // SHOW_IMPLICIT asks for the keyboard for the WebView without forcing it.
                        InputMethodManager mgr = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.showSoftInput(mWebView, InputMethodManager.SHOW_IMPLICIT);

                        break;
                    case DEVICE_SEND_LOG:
                        try {
                            // Any exception from building the email is caught and printed. The
                            // page gets no reply from this case.
                            mDeviceAPI.sendLogEmail((String) msg.obj);

                        } catch(Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case DEVICE_SEND_DATABASE:
                        try {
                            // Handled like DEVICE_SEND_LOG: any exception is caught and printed,
                            // and no reply goes to the page.
                            mDeviceAPI.sendDatabaseEmail((String) msg.obj);

                        } catch(Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case DEVICE_GET_LOG_FILE:
                    	// Declared directly in the switch block, like api above. The payload is
                    	// the JSONObject built by getLogFile, which already holds the log.
                    	JSONObject json = (JSONObject) msg.obj;
                        try {
							String callback = json.getString("callback");
							String log = json.getString("log");
							String url = "javascript:NativeBridge.resultForCallback("+callback+",["+
									toJsString(log.replaceAll("\n", " ").replaceAll("\r", "").replaceAll("\t", " ").replaceAll("\'", "").replaceAll("\"", ""))+"])";
							mWebView.loadUrl(url);
						} catch (Exception e) {
							e.printStackTrace();
						}                    	

                        break;
                    case DEVICE_RUN_APPLICATION:
                        try {
                            // The String payload is a package name. The app is launched only when
                            // Utils reports it as installed; otherwise nothing happens and the
                            // page gets no reply.
                            if(Utils.checkIfAppInstalled(mContext, (String) msg.obj)) {
                                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage((String) msg.obj);
                                context.startActivity(launchIntent);
                            }

                        } catch(Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case REPORT_WEB_VIEW_LOADING_PROGRESS:
                        try {
                            // The progress value travels in arg1 from setProgress.
                            int progress = msg.arg1;

                            // Depends on WIGActivity having a last instance. Any failure is caught
                            // and printed.
                            WIGActivity.getLastInstance().changeProgress(progress);

                        } catch(Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case REPORT_WEB_VIEW_FINISH_LOADING:
                        // Unlike the progress case, this call has no try block, so a failure here
                        // escapes handleMessage.
                        WIGActivity.getLastInstance().endProgress();

                        break;
                    case PAYMENT_PURCHASE_CALLBACK:
                        try {
							JSONObject reply = (JSONObject)msg.obj;
							String callback = reply.getString("callback");
							JSONObject result = reply.getJSONObject("result");

							// The result object is passed as the only argument.
							String js = "javascript:NativeBridge.resultForCallback("+callback+", ["+result.toString()+"])";
	                        Log.d("purchase callback: ", js);
							mWebView.loadUrl(js);

						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
                    case PAYMENT_INFO_CALLBACK:
                        try {
							JSONObject reply = (JSONObject)msg.obj;
							String callback = reply.getString("callback");
							JSONObject result = reply.getJSONObject("result");

							// Same format as the purchase reply.
							String js = "javascript:NativeBridge.resultForCallback("+callback+", ["+result.toString()+"])";
	                        Log.d("payment info callback: ", js);
							mWebView.loadUrl(js);

						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;

                    case DEVICE_DISPLAY_SPINNER: {
                        // Spinner, message box, confirmation box and exit are forwarded with the
                        // page's String. Their user responses return under the DEVICE_*_CALLBACK
                        // codes.
                        mDeviceAPI.displaySpinner((String)msg.obj);
                    }
                    break;
                    case DEVICE_DISPLAY_MESSAGE_BOX: {
                        mDeviceAPI.displayMessageBox((String)msg.obj);
                    }
                    break;
                    case DEVICE_DISPLAY_CONFIRMATION_BOX: {
                        mDeviceAPI.displayConfirmationBox((String)msg.obj);
                    }
                    break;
                    case DEVICE_EXIT_APP: {
                        mDeviceAPI.exitApplication((String)msg.obj);
                    }
                    break;

                    case ALARM_GET_ALL_CALLBACK:
                    case ALARM_CREATION_FINISHED_CALLBACK:
                    case ALARM_REMOVE_FINISHED_CALLBACK:
                    case ALARM_REMOVE_ALL_FINISHED_CALLBACK:
                        try {
                            JSONObject reply = (JSONObject)msg.obj;
                            String callback = reply.getString("callback");
                            JSONObject result = reply.getJSONObject("result");

                            // All alarm operations reply in one shape: the result object as the
                            // only argument.
                            String js = "javascript:NativeBridge.resultForCallback("+callback+", ["+result.toString()+"])";
                            Log.d("alarms operation callback: ", js);
                            mWebView.loadUrl(js);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;

                    case DEVICE_HIDE_SPINNER:
                        // No payload is needed. The spinner shown by DEVICE_DISPLAY_SPINNER is
                        // hidden.
                        mDeviceAPI.hideSpinner();
                        break;
                        
                    case VOIP_CALLBACK: 
                    	try {
							JSONObject reply = (JSONObject)msg.obj;
							String callback = reply.getString("callback");
	
							// The whole reply object, including its callback key, is passed as the
							// argument rather than a separate result field.
							String js = "javascript:NativeBridge.resultForCallback("+callback+",["+reply.toString()+"])";
							mWebView.loadUrl(js);
	
						} catch (JSONException e) {
							e.printStackTrace();
						}    	
                    	break;
                    case VOIP_INITIALIZE:
                        // Initialization and the audio/video test also receive mContext. The other
                        // VOIP calls take only the page's String.
                        mVoipAPI.initialize(mContext, (String)msg.obj);
                        break;
                    case VOIP_AUTHORIZE:
                        mVoipAPI.authorize((String)msg.obj);
                        break;
                    case VOIP_IS_AUTHORIZED:
                        mVoipAPI.isAuthorized((String)msg.obj);
                        break;
                    case VOIP_DEAUTHORIZE:
                        mVoipAPI.deauthorize((String)msg.obj);
                        break;
                    case VOIP_GET_NEXT_AVAILABLE_TIMES:
                        mVoipAPI.getNextAvailableTimes((String)msg.obj);
                        break;
                    case VOIP_CREATE_SESSION_REQUEST:
                        mVoipAPI.createSessionRequest((String)msg.obj);
                        break;
                    case VOIP_CANCEL_SESSION_REQUEST:
                        mVoipAPI.cancelSessionRequest((String)msg.obj);
                        break;
                    case VOIP_GET_SESSION_REQUEST:
                        mVoipAPI.getSessionRequest((String)msg.obj);
                        break;
                    case VOIP_START_SESSION:
                        mVoipAPI.startSession((String)msg.obj);
                        break;
                    case VOIP_IS_STARTING_SESSION:
                        mVoipAPI.isStartingSession((String)msg.obj);
                        break;
                    case VOIP_SEND_SESSION_FEEDBACK:
                        mVoipAPI.sendSessionFeedback((String)msg.obj);
                        break;
                    case VOIP_START_AV_TEST:
                        mVoipAPI.startAudioVideoTest(mContext, (String)msg.obj);
                        break;
                }
            }
        };

        // The API objects are built after mHandler exists because each takes it as a constructor
        // argument.
        networkAPI = new NetworkAPI(mContext, mHandler);
        mLocalPreferenceAPI = new LocalPreferenceAPI(mContext);
        mQasarAPI = new QasarAPI(mContext, mWebView, mHandler);
        mDeviceAPI = new DeviceAPI(mContext, mHandler);
        mLocalizationAPI = new LocalizationAPI(mContext, mHandler);
        mPaymentsAPI = new PaymentsAPI(mContext, mHandler);
        mLessonAPI = new LessonAPI(mContext, mHandler);
        mDatabaseAPI = new DatabaseAPI(mContext, mHandler);
        mSNSAPI = new SNSAPI(mContext, mHandler);
        mImagePickerAPI = new ImagePickerAPI(mContext, mHandler);
        mNotificationAPI = new NotificationAPI(mContext, mHandler);
        mAlarmAPI = new AlarmAPI(mContext, mHandler);
        mVoipAPI = new VoipAPI(mContext, mHandler);

        // Resets the shared pause flag for every bridge, including players owned by earlier
        // instances.
        is_global_paused = false;
        
        // Registered only after every API field is set, so calls arriving from the page find them
        // initialized. The page reaches this object under the name javaBridge.
        mWebView.addJavascriptInterface(javaBridge, "javaBridge");
    }

    /**
     * The page calls these methods directly. WebView runs such calls on its own background thread,
     * not the UI thread, which is why most of them only post a message to mHandler. The few that
     * call an API object directly run on that background thread.
     */
    public class JavaScriptInterface {
        /**
         * The last player id issued. It is incremented before use, so the first id is 1, and it is
         * shared by audio and video players.
         */
        private int playerId = 0;
        /**
         * The next drawing API id. The first id issued is 0.
         */
        private int mDrawingAPICounter = 0;

        /**
         * Routes one page call to the video or the audio code by the playerType field. A type that
         * is neither, or unparseable JSON, sends nothing. The JSON text travels unchanged as obj.
         */
        public void playerHandler(String jsonString, int videoMessage, int audioMessage) {
        	try {
				JSONObject json = new JSONObject(jsonString);
				String playerType = json.optString("playerType");
                // optInt yields 0 when playerId is missing. Ids start at 1, so such a message
                // matches no player.
                int player_id = json.optInt("playerId");

				if ("VideoPlayer".equals(playerType)) {
					mHandler.sendMessage(mHandler.obtainMessage(videoMessage, player_id, 0, jsonString));
				} else if ("AudioPlayer".equals(playerType)) {
					mHandler.sendMessage(mHandler.obtainMessage(audioMessage, player_id, 0, jsonString));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }

        /**
         * Issues the id even when the type is unknown, in which case no player is created and
         * later calls with that id are ignored.
         */
        public int createPlayer(String jsonString) {
            playerId++;
            try {
                JSONObject json = new JSONObject(jsonString);
                String playerType = json.optString("playerType");
                if ("VideoPlayer".equals(playerType)) {
                    mHandler.sendMessage(mHandler.obtainMessage(CREATE_VIDEO, playerId, 0, jsonString));
                } else if ("AudioPlayer".equals(playerType)) {
                    mHandler.sendMessage(mHandler.obtainMessage(CREATE_AUDIO, playerId, 0, jsonString));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Returned before the creation message is handled. Later messages for this id are
            // queued behind it on the same handler, so they run after the player exists.
            return playerId;
        }

        public void loadPlayer(String jsonString) {
            // A load is routed by playerType to LOAD_VIDEO or LOAD_AUDIO with the player id in
            // arg1.
            playerHandler(jsonString, LOAD_VIDEO, LOAD_AUDIO);
        }

        public void play(String jsonString) {
            playerHandler(jsonString, PLAY_VIDEO, PLAY_AUDIO);
        }
        
        public void setVolume(String jsonString) {
            // Audio players get code 0, which no case handles, so only video volume changes.
            playerHandler(jsonString, SET_VOLUME, 0);
        }

        public void pause(String jsonString) {
            playerHandler(jsonString, PAUSE_VIDEO, PAUSE_AUDIO);
        }

        public void hide(String jsonString) {
            // Like setVolume, this applies only to video players. Audio calls end as code 0 and
            // are dropped.
            playerHandler(jsonString, HIDE_PLAYER, 0);
        }
        
        public void playSeek(String jsonString) {
            // Seeking is handled only for video players. An audio call is posted as code 0 and
            // ignored.
            playerHandler(jsonString, PLAY_SEEK, 0);
        }

        public void unhide(String jsonString) {
            // Showing a hidden player applies only to video, the counterpart of hide.
            playerHandler(jsonString, UNHIDE_PLAYER, 0);
        }

        public void stop(String jsonString) {
            playerHandler(jsonString, STOP_VIDEO, STOP_AUDIO);
        }

        public void release(String jsonString) {
            // Releasing removes the player from its map, so the id cannot be reused afterwards.
            playerHandler(jsonString, RELEASE_VIDEO, RELEASE_AUDIO);
        }

        // NETWORK API
        public void getJSON(String jsonString) {
            // The network methods post the page's JSON unchanged. Parsing and the reply happen in
            // NetworkAPI.
            mHandler.sendMessage(mHandler.obtainMessage(NETWORK_GET_JSON, 0, 0, jsonString));
        }

        public void networkGetString(String jsonString) {
            mHandler.sendMessage(mHandler.obtainMessage(NETWORK_GET_STRING, 0, 0, jsonString));
        }

        public void sendJSON(String jsonString) {
            mHandler.sendMessage(mHandler.obtainMessage(NETWORK_SEND_JSON, 0, 0, jsonString));
        }

        public void sendMultipartData(String jsonString) {
            mHandler.sendMessage(mHandler.obtainMessage(NETWORK_SEND_MULTIPART_DATA, 0, 0, jsonString));
        }

        public void getFile(String jsonString) {
            mHandler.sendMessage(mHandler.obtainMessage(NETWORK_GET_FILE, 0, 0, jsonString));
        }

        public void getImage(String jsonString) {
            mHandler.sendMessage(mHandler.obtainMessage(NETWORK_GET_IMAGE, 0, 0, jsonString));
        }

        public void replaceCachedFile(String jsonString) {
            // Runs directly on the calling thread, not through the handler, as does
            // deleteCachedItem.
            networkAPI.replaceCachedFile(jsonString);
        }

        public void clearCache(String jsonString) {
            // The cache is cleared synchronously on the calling thread before the reply is queued.
            // The same String is then reused as the reply payload.
            Utils.clearCache(mContext, true, null);
            mHandler.sendMessage(mHandler.obtainMessage(NETWORK_CLEAR_CACHE_CALLBACK, 0, 0, jsonString));
        }

        public void deleteCachedItem(String jsonString) {
            networkAPI.deleteCachedItem(jsonString);
        }

        public void isConnected(String jsonString) {
            mHandler.sendMessage(mHandler.obtainMessage(NETWORK_IS_CONNECTED, 0, 0, jsonString));
        }

        //  Animation API
        public void runAction(int id, String jsonString) {
            System.out.println("runAction: " + jsonString);
            // arg1 carries the manager id. The JSON must hold apiId, targetId and an action
            // object.
            mHandler.sendMessage(mHandler.obtainMessage(RUN_ACTION_ON_TARGET, id, 0, jsonString));
        }

        public void removeAllActions(int id) {
            // Sends only the manager id, with no obj.
            mHandler.sendMessage(mHandler.obtainMessage(REMOVE_ALL_ACTION_FROM_MANAGER, id, 0));
        }

        public void removeAction(int id, String jsonString) {
            mHandler.sendMessage(mHandler.obtainMessage(REMOVE_ACTION_FROM_TARGET, id, 0, jsonString));
        }

        public void associateWithTarget(int id, String jsonString) {
            mHandler.sendMessage(mHandler.obtainMessage(ASSOCIATE_MANAGER_WITH_VIEW, id, 0, jsonString));
        }

        // Speed API
        public void setSpeedWithActionId(String jsonString) {
            mHandler.sendMessage(mHandler.obtainMessage(SET_SPEED_BY_ACTION_ID, 0, 0, jsonString));
        }

        // Drawing API
        public int createDrawingAPI(String jsonString) {
            // Hands out the id synchronously before the surface exists. Messages sent with it
            // later queue behind the creation message.
            int id = mDrawingAPICounter;
            ++mDrawingAPICounter;
            mHandler.sendMessage(mHandler.obtainMessage(DRAWING_CREATE_API, id, 0, jsonString));
            return id;
        }

        public void drawView(int id, String jsonString) {
            mHandler.sendMessage(mHandler.obtainMessage(DRAWING_DRAW_VIEW, id, 0, jsonString));
        }

        public void drawViews(int id, String jsonString) {
            mHandler.sendMessage(mHandler.obtainMessage(DRAWING_DRAW_VIEWS, id, 0, jsonString));
        }

        public void removeView(int id, String jsonString) {
            mHandler.sendMessage(mHandler.obtainMessage(DRAWING_REMOVE_VIEW, id, 0, jsonString));
        }

        public void removeViews(int id, String jsonString) {
            mHandler.sendMessage(mHandler.obtainMessage(DRAWING_REMOVE_VIEWS, id, 0, jsonString));
        }

        public void onClickHandled() {
            mHandler.sendMessage(mHandler.obtainMessage(DRAWING_CLICK_HANDLED));
        }

        public void destroy() {
            // Always targets the most recently created drawing API, mDrawingAPICounter - 1. Before
            // any creation this is -1, which the handler finds no API for and skips.
            mHandler.sendMessage(mHandler.obtainMessage(DRAWING_DESTROY, mDrawingAPICounter - 1, 0));
        }

        public void doWhenReady(int callbackId) {
            try {
                // Queued behind every drawing message sent earlier, so the page is called back
                // only after those have been handled.
                mHandler.sendMessage(mHandler.obtainMessage(DRAWING_CALLBACK, new JSONObject().put("callback", callbackId)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public void createLayout2 (int api_id, int screen_id, String jsonString) {
            // The API id goes in arg1 and the screen id in arg2.
            mHandler.sendMessage(mHandler.obtainMessage(DRAWING_CREATE_LAYOUT2, api_id, screen_id, jsonString));
        }

        // Progress wheel
        public void setProgress(int progress) {
            // The progress value goes in arg1 with no obj.
            mHandler.sendMessage(mHandler.obtainMessage(REPORT_WEB_VIEW_LOADING_PROGRESS, progress, 0, null));
        }

        public void endProgress() {
            mHandler.sendMessage(mHandler.obtainMessage(REPORT_WEB_VIEW_FINISH_LOADING, 0, 0, null));
        }

        // Preferences
        public void putCollection(String jsonString) {
            // The preference methods run synchronously on the calling thread, and the getters
            // return their values directly to the page.
            mLocalPreferenceAPI.putCollection(jsonString);
        }

        public String getCollection(String jsonString) {
            // String.valueOf turns whatever getCollection returns into text for the page.
            return String.valueOf(mLocalPreferenceAPI.getCollection(jsonString));
        }

        public void putString(String jsonString) {
            mLocalPreferenceAPI.putString(jsonString);
        }

        public void putInteger(String jsonString) {
            mLocalPreferenceAPI.putInteger(jsonString);
        }

        public void putLong(String jsonString) {
            mLocalPreferenceAPI.putLong(jsonString);
        }

        public void putBoolean(String jsonString) {
            mLocalPreferenceAPI.putBoolean(jsonString);
        }

        public String getString(String jsonString) {
            return mLocalPreferenceAPI.getString(jsonString);
        }

        public int getInteger(String jsonString) {
            return mLocalPreferenceAPI.getInteger(jsonString);
        }

        public long getLong(String jsonString) {
            return mLocalPreferenceAPI.getLong(jsonString);
        }

        public boolean getBoolean(String jsonString) {
            return mLocalPreferenceAPI.getBoolean(jsonString);
        }

        public void clearLocalPreferences() {
            mLocalPreferenceAPI.clear();
        }

        public String getAppConfigValue(String jsonString) {
            return mLocalPreferenceAPI.getAppConfigValue(jsonString);
        }

        public void releaseQasarSocket() {
            // Closing the socket is queued on the handler. The empty string is a payload the
            // handler ignores.
            mHandler.sendMessage(mHandler.obtainMessage(RELEASE_QASAR_SOCKET, 0, 0, ""));
        }

        // Qasar API
        public void init(String jsonString) {
            // The Qasar methods call QasarAPI directly on the calling thread. That API was built
            // with the WebView and the Handler.
            mQasarAPI.init(jsonString);
        }

        public void setRecognizingTimeOut(String jsonString) {
            mQasarAPI.setRecognizingTimeOut(jsonString);
        }

        public void setGrammar(String jsonString) {
            mQasarAPI.setGrammar(jsonString);
        }

        public void setMasterVolume(String jsonString) {
            mQasarAPI.setMasterVolume(jsonString);
        }

        public void setMicTestParams(String jsonString) {
            mQasarAPI.setTestParams(jsonString);
        }

        public void startRecognizing(String jsonString) {
            mQasarAPI.startRecognizing(jsonString);
        }

        public void stopRecognizing() {
            mQasarAPI.stopRecognizing();
        }

        public void stopAndSendToASR() {
            mQasarAPI.stopAndSendToASR();
        }

        // Device API
        public String getLogFile(String jsonString) {
        	// Returns the log directly and also posts it to the page's callback. If jsonString
        	// does not parse, the exception comes before the log is read, so "" is returned and
        	// nothing is posted.
        	String logFile = "";
        	try {
				JSONObject json = new JSONObject(jsonString);
				logFile = mDeviceAPI.getLogFile();
				json.put("log", logFile);
	            mHandler.sendMessage(mHandler.obtainMessage(DEVICE_GET_LOG_FILE, 0, 0, json));
	            
			} catch (JSONException e) {           
				e.printStackTrace();
			}        	

            return logFile;
        }

        public void sendLogEmail(String jsonString) {
            // Queued to the handler so the email is built on its thread. Exceptions there are
            // caught and printed.
            mHandler.sendMessage(mHandler.obtainMessage(DEVICE_SEND_LOG, 0, 0, jsonString));
        }

        public void sendDatabaseEmail(String jsonString) {
            mHandler.sendMessage(mHandler.obtainMessage(DEVICE_SEND_DATABASE, 0, 0, jsonString));
        }

        public void runApplication(String name) {
            // The argument is a package name, passed through unchanged.
            mHandler.sendMessage(mHandler.obtainMessage(DEVICE_RUN_APPLICATION, 0, 0, name));
        }

        public boolean canRunApplication(String jsonString) {
            // Checked synchronously on the calling thread, with the raw argument used as the
            // package name.
            return Utils.checkIfAppInstalled(mContext, jsonString);
        }

        public void setDeviceKeysListener(String jsonString) {
            // Listener registration calls DeviceAPI directly. Events later reach the page through
            // the DEVICE_*_CALLBACK codes.
            mDeviceAPI.setDeviceKeysListener(jsonString);

        }

        public void setOnBackListener(String jsonString) {
            mDeviceAPI.setOnBackListener(jsonString);
        }

        public void setOnPauseListener(String jsonString) {
            mDeviceAPI.setOnPauseListener(jsonString);
        }

        public void setOnResumeListener(String jsonString) {
            mDeviceAPI.setOnResumeListener(jsonString);
        }

        public void isLandscape(String jsonString) {
            mDeviceAPI.isLandscape(jsonString);
        }

        public void displaySpinner(String jsonString) {
            // Display calls go through the handler so the UI work runs on its thread.
            mHandler.sendMessage(mHandler.obtainMessage(DEVICE_DISPLAY_SPINNER, 0, 0, jsonString));
        }

        public void hideSpinner() {
            mHandler.sendMessage(mHandler.obtainMessage(DEVICE_HIDE_SPINNER, 0, 0, null));
        }

        public void displayMessageBox(String jsonString) {
            mHandler.sendMessage(mHandler.obtainMessage(DEVICE_DISPLAY_MESSAGE_BOX, 0, 0, jsonString));
        }

        public void displayConfirmationBox(String jsonString) {
            mHandler.sendMessage(mHandler.obtainMessage(DEVICE_DISPLAY_CONFIRMATION_BOX, 0, 0, jsonString));
        }

        public void pauseAllAudio() {
            // Runs on the calling thread and iterates the ConcurrentHashMap. It sets the same flag
            // that pauseAllVideo sets.
            is_global_paused = true;
            for (Integer id : audioPlayerMap.keySet()) {
                AudioPlayer audioPlayer = audioPlayerMap.get(id);
                audioPlayer.onSystemPause();
            }
        }

        public void resumeAllAudio() {
            // Clears the shared flag, which also reports video as unpaused, and calls
            // onSystemResume on each audio player.
            is_global_paused = false;
            for (Integer id : audioPlayerMap.keySet()) {
                AudioPlayer audioPlayer = audioPlayerMap.get(id);
                audioPlayer.onSystemResume();
            }
        }

        public void stopAllAudio() {
            // Stops every audio player without touching the pause flag or removing anything from
            // the map.
            for (Integer id : audioPlayerMap.keySet()) {
                AudioPlayer audioPlayer = audioPlayerMap.get(id);
                audioPlayer.stop();
            }
        }

        public void openCachedFile(String jsonString) {
            // The browser, file, device-info and update calls go to DeviceAPI directly on the
            // calling thread.
            mDeviceAPI.openCachedFile(jsonString);
        }

        public void startBrowser(String jsonString) {
            mDeviceAPI.startBrowser(jsonString);
        }

        public void openChildBrowser(String jsonString) {
            mDeviceAPI.openChildBrowser(jsonString);
        }

        public void closeChildBrowser() {
            mDeviceAPI.closeChildBrowser();
        }

        public void getDeviceInfo(String jsonString) {
            mDeviceAPI.getDeviceInfo(jsonString);
        }

        public void getDeviceId(String jsonString) {
            mDeviceAPI.getDeviceId(jsonString);
        }

        public void installApplicationUpdate(String jsonString) {
            mDeviceAPI.installApplicationUpdate(jsonString);
        }

        public void getScreenshot(String jsonString) {
            // Queued so the root view is read on the handler thread.
            mHandler.sendMessage(mHandler.obtainMessage(DEVICE_GET_SCREENSHOT, 0, 0, jsonString));
        }

        public void getGUID(String jsonString) {
            // The GUID is read on the handler thread and sent back through the page's callback.
            mHandler.sendMessage(mHandler.obtainMessage(DEVICE_GET_GUID, 0, 0, jsonString));
        }

        public void clearCookie(String jsonString) {
            // The domain and callback are read from the JSON when the message is handled.
            mHandler.sendMessage(mHandler.obtainMessage(DEVICE_CLEAR_COOKIE, 0, 0, jsonString));
        }

        public void launchUri(String jsonString) {
            // Launching runs directly. The result returns under DEVICE_LAUNCH_URI_CALLBACK.
            mDeviceAPI.launchUri(jsonString);
        }

        public void getSystemLanguage(String jsonString) {
            // The system language is delivered later through
            // LOCALIZATION_GET_SYSTEM_LANGUAGE_CALLBACK.
            mLocalizationAPI.getSystemLanguage(jsonString);
        }

        public String getUserLanguage() {
            // Unlike getSystemLanguage, this returns the value synchronously.
            return mLocalizationAPI.getUserLanguage();
        }

        public void isLanguageNotificationSupported(String jsonString) {
            mLocalizationAPI.isLanguageNotificationSupported(jsonString);
        }

        public void setOnLanguageChangeCallback(String jsonString) {
            mLocalizationAPI.setOnLanguageChangeCallback(jsonString);
        }

        public void exitApplication(String jsonString) {
            // Exit is queued so it runs after messages already waiting on the handler.
            mHandler.sendMessage(mHandler.obtainMessage(DEVICE_EXIT_APP, 0, 0, jsonString));
        }

        public void forceScreenRefresh() {
            // Queues the synthetic touch described in the DEVICE_FORCE_SCREEN_REFRESH case.
            mHandler.sendMessage(mHandler.obtainMessage(DEVICE_FORCE_SCREEN_REFRESH, 0, 0, null));
        }

        public void showSoftKeyboard() {
            mHandler.sendMessage(mHandler.obtainMessage(DEVICE_SHOW_SOFT_KEYBOARD, 0, 0, null));
        }

        // LESSON API
        public void runURL(String jsonString) {
            // Queued so LessonAPI runs on the handler thread.
            mHandler.sendMessage(mHandler.obtainMessage(LESSON_RUN_URL, 0, 0, jsonString));
        }

        // Payments API
        public void purchase(String jsonString) {
            // Purchases and product info go to PaymentsAPI directly. Replies arrive as
            // PAYMENT_*_CALLBACK.
            mPaymentsAPI.purchase(jsonString);
        }
        public void getProductInfo(String jsonString) {
        	mPaymentsAPI.getProductInfo(jsonString);
        }

        // SNS API
        public void share(String jsonString) {
            // The SNS calls are parsed and handled on the handler thread.
            mHandler.sendMessage(mHandler.obtainMessage(SNS_SHARE, 0, 0, jsonString));
        }

        public void canShare(String jsonString) {
            mHandler.sendMessage(mHandler.obtainMessage(SNS_CAN_SHARE, 0, 0, jsonString));
        }

        public void canLogin(String jsonString) {
            mHandler.sendMessage(mHandler.obtainMessage(SNS_CAN_LOGIN, 0, 0, jsonString));
        }

        public void authorize(String jsonString) {
            mHandler.sendMessage(mHandler.obtainMessage(SNS_AUTH, 0, 0, jsonString));
        }

        //////////   Database API ///////////
        public void updateOrInsert(String jsonString) {
            // The database calls are queued, and their results return under the
            // DATABASE_*_CALLBACK codes.
            mHandler.sendMessage(mHandler.obtainMessage(DATABASE_UPDATE_OR_INSERT, 0, 0, jsonString));
        }

        public void selectSQL(String jsonString) {
            mHandler.sendMessage(mHandler.obtainMessage(DATABASE_SELECT_SQL, 0, 0, jsonString));
        }

        //////////   Beekeeper API ///////////
        public void beekeeperSSOLogin(String jsonString) {
        }

        public void beekeeperLogout(String jsonString) {
        }

        public void beekeeperShowUI(String jsonString) {
        }

        public void beekeeperIsReady(String jsonString) {
        }

        public void beekeeperPrepare() {
        }


        //////////   Image picker API ///////////
        public void isSourceTypeAvailable(String jsonString) {
            // The image picker requests are queued so the picker is used from the handler thread.
            mHandler.sendMessage(mHandler.obtainMessage(IMAGE_PICKER_IS_SOURCE_TYPE_AVAILABLE, 0, 0, jsonString));
        }

        public void pickImage(String jsonString) {
            mHandler.sendMessage(mHandler.obtainMessage(IMAGE_PICKER_PICK_IMAGE, 0, 0, jsonString));
        }

        public void takePicture(String jsonString) {
            mHandler.sendMessage(mHandler.obtainMessage(IMAGE_PICKER_TAKE_PICTURE, 0, 0, jsonString));
        }

        public void clipImage(String jsonString) {
            mHandler.sendMessage(mHandler.obtainMessage(IMAGE_PICKER_CLIP_IMAGE, 0, 0, jsonString));
        }

        public void getBase64Data(String jsonString) {
            mHandler.sendMessage(mHandler.obtainMessage(IMAGE_PICKER_GET_BASE64_DATA, 0, 0, jsonString));
        }

        /////////////// Notification API /////////////////////
        public void setOnNotificationIdReceiveListener (String jsonString) {
            // Listener registration goes to NotificationAPI on the calling thread. Notifications
            // later arrive as NOTIFICATION_*_CALLBACK.
            mNotificationAPI.setOnNotificationIdReceiveListener(jsonString);
        }

        public int setOnNotificationArriveListener(String jsonString) {
            // Returns to the page the int that NotificationAPI gives for this registration.
            return mNotificationAPI.setOnNotificationArriveListener(jsonString);
        }

        public int setOnNotificationOpenListener(String jsonString) {
            return mNotificationAPI.setOnNotificationOpenListener(jsonString);
        }

        public void removeNotificationArriveListener(String jsonString) {
            mNotificationAPI.removeNotificationArriveListener(jsonString);
        }

        public void removeNotificationOpenListener(String jsonString) {
            mNotificationAPI.removeNotificationOpenListener(jsonString);
        }

        ////////////// Alarms API //////////////////////
        public void createAlarm(String jsonString) {
            // The alarm calls run on the calling thread. Each operation's result comes back under
            // one of the shared ALARM_*_CALLBACK codes.
            mAlarmAPI.createAlarm(jsonString);
        }

        public void removeAlarm(String jsonString) {
            mAlarmAPI.removeAlarm(jsonString);
        }

        public void removeAllAlarms(String jsonString) {
            mAlarmAPI.removeAllAlarms(jsonString);
        }

        public void getAllAlarms(String jsonString) {
            mAlarmAPI.getAllAlarms(jsonString);
        }

        //////////// VOIP API ///////////////////////
        public void voipInitialize(String json) {
            // The VOIP calls are all queued with the page's String. Their replies come back as
            // VOIP_CALLBACK.
            mHandler.sendMessage(mHandler.obtainMessage(VOIP_INITIALIZE, 0, 0, json));
        }

        public void voipAuthorize(String json) {
            mHandler.sendMessage(mHandler.obtainMessage(VOIP_AUTHORIZE, 0, 0, json));
        }

        public void voipIsAuthorized(String json) {
            mHandler.sendMessage(mHandler.obtainMessage(VOIP_IS_AUTHORIZED, 0, 0, json));
        }

        public void voipDeauthorize(String json) {
            mHandler.sendMessage(mHandler.obtainMessage(VOIP_DEAUTHORIZE, 0, 0, json));
        }

        public void voipGetNextAvailableTimes(String json) {
            mHandler.sendMessage(mHandler.obtainMessage(VOIP_GET_NEXT_AVAILABLE_TIMES, 0, 0, json));
        }

        public void voipCreateSessionRequest(String json) {
            mHandler.sendMessage(mHandler.obtainMessage(VOIP_CREATE_SESSION_REQUEST, 0, 0, json));
        }

        public void voipCancelSessionRequest(String json) {
            mHandler.sendMessage(mHandler.obtainMessage(VOIP_CANCEL_SESSION_REQUEST, 0, 0, json));
        }

        public void voipGetSessionRequest(String json) {
            mHandler.sendMessage(mHandler.obtainMessage(VOIP_GET_SESSION_REQUEST, 0, 0, json));
        }

        public void voipStartSession(String json) {
            mHandler.sendMessage(mHandler.obtainMessage(VOIP_START_SESSION, 0, 0, json));
        }

        public void voipIsStartingSession(String json) {
            mHandler.sendMessage(mHandler.obtainMessage(VOIP_IS_STARTING_SESSION, 0, 0, json));
        }

        public void voipSendSessionFeedback(String json) {
            mHandler.sendMessage(mHandler.obtainMessage(VOIP_SEND_SESSION_FEEDBACK, 0, 0, json));
        }

        public void voipStartAudioVideoTest(String json) {
            mHandler.sendMessage(mHandler.obtainMessage(VOIP_START_AV_TEST, 0, 0, json));
        }
    }
}
