package com.allatra.platformapi;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;

import com.allatra.qasar.Recorder;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QasarAPI {
    /**
     * Public and static, so every instance shares one value; it is replaced with
     * SystemClock.elapsedRealtime() each time a new recording starts and keeps this initial value
     * until then.
     */
    public static long mSessionId = 12345678l;

    private WebView mWebView;
    private Context mContext;
    private Thread mRecorderTh;
    /**
     * Static, so all QasarAPI instances and the static isRecording and RecStop methods act on the
     * same recorder; each init replaces it.
     */
    private static Recorder sRecorderInstance;
    /**
     * Last timeout requested through SetMicTimeOut; it is forwarded to the recorder only if one
     * exists at that moment.
     */
    private int mMicTimeOut = 1200;
    private URL m_socketURL = null;
    private URL m_uploadURL = null;
    private int mVolume;
    
    // JS callback
    private int finishCallback;
    /**
     * Callback ids supplied by JavaScript; initCallback is set by init and the rest by
     * startRecognizing, and until then they are 0, so earlier events go to callback 0.
     */
    private int progressCallback;
    private int volumeCallback;
    private int initCallback;
    private int infoCallback;
    
    //Test 
    private static final boolean TEST_NO_SERVER_RESPONSE = false;
    private static final boolean TEST_CONNECTION_ERROR = false;
    private static final boolean TEST_SERVER_ERROR = false;
    
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object, so
     * messages the recorder thread posts are handled there and the WebView is only driven from
     * that thread.
     */
    private Handler mHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
            // Volume updates are frequent, so they are not logged
            if (msg.what != Recorder.VOLUME_NOTIFY_MSG) {
                Log.v("SpeechBridge", "handleMessage " + msg.what);
            }

            String javascript;
            switch (msg.what) {
                case Recorder.INIT_SUCCESS_MSG: {
                    javascript = "javascript:NativeBridge.resultForCallback(" + initCallback + ",[0])";
                    mWebView.loadUrl(javascript);
                    break;
                }
                // Both connection failures go to the init callback, not the finish callback, with
                // a code telling them apart and the reason quoted so it is a valid JavaScript
                // string, e.g. [code,"timeout"].
                case Recorder.QASAR_CONNECTION_ERROR_MSG:
                case Recorder.NO_CONNECTION_ERROR_MSG:
                    String error_reason = (String) msg.obj;
                    int resultCode;
                    if (msg.what == Recorder.NO_CONNECTION_ERROR_MSG)
                        resultCode = Recorder.QASAR_ERROR_NO_CONNECTION;
                    else
                        resultCode = Recorder.QASAR_ERROR_CONNECT_FAILED;
                    
                    String urlStr = String.format(Locale.US, "javascript:NativeBridge.resultForCallback(%s,[%d,%s ])", initCallback, resultCode, JSONObject.quote(error_reason));
                	mWebView.loadUrl(urlStr);
                break;

                case Recorder.VOLUME_NOTIFY_MSG:
                    // Volume messages carry no data; the level is read from the recorder itself.
                    recognize_volume_callback();
                    break;

                case Recorder.RECORDER_ERROR_MSG:
                    // Recording error
                    String errorMsg = (String) msg.obj;

                    // The failure array is wrapped once more here, so JavaScript receives
                    // [[["#failed#",reason,...]]], the same shape as a result that fails to parse
                    // below.
                    String message = failedResult(errorMsg);
                    String url = "javascript:NativeBridge.resultForCallback(" + finishCallback + ",[" + message + "])";
                    Log.v("SpeechBridge", "web command:" + url);
                    mWebView.loadUrl(url);
                    StopRecorder();
                    break;
                case Recorder.QASAR_RECOGNIZING_MSG:
                    Log.v("SpeechBridge", "Sending audio");
                    mWebView.loadUrl("javascript:NativeBridge.resultForCallback(" + progressCallback + ",[\"QASAR_RECOGNIZING\"])");
                    break;
                    
                // The recorder's text must be comma-separated JSON values; wrapping it in brackets
                // and parsing checks this, e.g. "\"hi\",1" becomes ["hi",1], and a parse failure
                // is sent to the same callback in the failure format.
                case Recorder.QASAR_RESULT_MSG:
                    String result = (String) msg.obj;
                    String resultArray;
                    try {
                        resultArray = new JSONArray("[" + result + "]").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        resultArray = "[" + failedResult(e.toString()) + "]";
                    }

                    String resultUrl = "javascript:NativeBridge.resultForCallback(" + finishCallback + "," + resultArray + ")";
                    Log.v("SpeechBridge", "web command:" + resultUrl);
                    mWebView.loadUrl(resultUrl);
                    StopRecorder();
                    break;
                    
                case Recorder.INFO_NOTIFY_MSG: {
                	// Recording time
                	int recordingTime = msg.arg2 - msg.arg1;
                	javascript    = String.format(Locale.US, "javascript:NativeBridge.resultForCallback(%d,[%d])", infoCallback, recordingTime);
	                Log.d("SpeechBridge", javascript);
                	mWebView.loadUrl(javascript);
                    break;
                }
            }
        }
    };

    public QasarAPI(Context context, WebView webView, Handler handler) {
        mWebView = webView;
        mContext = context;
    }

    /**
     * Builds an eight-element array marked "#failed#" in its first slot, with the message quoted
     * and escaped as the second; the remaining fixed slots keep the array the same length as a
     * normal result.
     */
    private static String failedResult(String errorMsg) {
        return "[[\"#failed#\"," + JSONObject.quote(errorMsg) + ",\"0\",\"0\",\"0\",\"0\",\"0\",\"1\"]]";
    }
    
    /**
     * Releases the shared recorder but keeps the static reference, so later calls still reach the
     * released object until init builds a new one.
     */
    public void closeSocket() {
        if (sRecorderInstance != null) {
           sRecorderInstance.release();
        }
    }

    /**
     * Only the JSONObject constructor can throw here, because the opt getters return defaults, so
     * on bad JSON initCallback keeps its previous value (0 at first) and the error goes to that
     * callback; a successful build sends no message from this method.
     */
    public void init(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            final String qasarId    = jsonObject.optString("qasarId");
            final String qasarHost  = jsonObject.optString("qasarHost");
            jsonObject.optString("qasarURL");
            final String language   = jsonObject.optString("language");
            // Kept in a field so startScan can apply the volume again at every start.
            mVolume    = jsonObject.optInt("volume");
            initCallback = jsonObject.optInt("resultCallback");

            try {
                Log.v("SpeechBridge", "Init");
                URI uri = new URI( "http://"+qasarHost );
                m_socketURL = uri.toURL();
                Log.v("SpeechBridge", "RecordUrl: " + m_socketURL);
                
                sRecorderInstance = new Recorder(mContext, mHandler, qasarId, m_socketURL, language);
                sRecorderInstance.setMicVolume(mVolume);
                
            } catch (URISyntaxException e) {
                e.printStackTrace();
                mHandler.sendMessage(mHandler.obtainMessage(Recorder.QASAR_CONNECTION_ERROR_MSG, e.toString()));
            } catch (MalformedURLException e) {
                e.printStackTrace();
                mHandler.sendMessage(mHandler.obtainMessage(Recorder.QASAR_CONNECTION_ERROR_MSG, e.toString()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mHandler.sendMessage(mHandler.obtainMessage(Recorder.QASAR_CONNECTION_ERROR_MSG, e.toString()));
        }

    }
    
    /**
     * A missing "timeout" key gives 0, which is still passed on.
     */
    public void setRecognizingTimeOut(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            int timeout    = jsonObject.optInt("timeout");
            SetMicTimeOut(timeout);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setGrammar(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String grammar  = jsonObject.optString("grammar");
            // A missing "trailtimeout" gives 0, and it overrides any value set earlier by
            // setRecognizingTimeOut; the timeout is stored even when there is no recorder yet,
            // though the grammar is not.
            int trailtimeout = jsonObject.optInt("trailtimeout");

            if (sRecorderInstance != null) {
                sRecorderInstance.setRecGrammar(grammar);
            }
            SetMicTimeOut(trailtimeout);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setMasterVolume(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            mVolume    = jsonObject.optInt("volume");
            if (sRecorderInstance != null) {
                sRecorderInstance.setMicVolume(mVolume);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setTestParams(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            int bufferSize = jsonObject.optInt("bufferSize");
            boolean manualStop = jsonObject.optBoolean("manualStop");
            // fileURL defaults to null when absent, unlike the other strings, which default to an
            // empty string; all four values are dropped if init has not run.
            String fileURL = jsonObject.optString("fileURL", null);
            String language = jsonObject.optString("language");

            if (sRecorderInstance != null) {
                sRecorderInstance.setBufferSize(bufferSize);
                sRecorderInstance.setManualStop(manualStop);
                sRecorderInstance.setFileURL(fileURL);
                sRecorderInstance.setTargetLanguage(language);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Callback ids are overwritten before the recording check, so calling this while already
     * recording sends the rest of the current session's events to the new callbacks.
     */
    public void startRecognizing(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            progressCallback = jsonObject.optInt("progressCallback");
            volumeCallback = jsonObject.optInt("volumeCallback");
            finishCallback = jsonObject.optInt("finishCallback");
            infoCallback = jsonObject.optInt("infoCallback");
            startVoice();
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public void stopRecognizing() {
        // Asks the recorder to stop with sendAudio false; stopAndSendToASR below passes true.
        RecStop(false);
    }

    public void stopAndSendToASR() {
        RecStop(true);
    }
    
    /**
     * Integer division scales the level down, e.g. 4567 becomes 45; while not recording, or before
     * init, 0 is sent.
     */
    private void recognize_volume_callback(){
        int result = 0;
        if (sRecorderInstance != null && sRecorderInstance.isRecording()) {
            result = sRecorderInstance.volume;
        }
        Log.d("SpeechBridge", "javascript:NativeBridge.resultForCallback(" + volumeCallback + ",["+ result/100 +"])");
        mWebView.loadUrl("javascript:NativeBridge.resultForCallback(" + volumeCallback + ",["+ result/100 +"])");
    }

    /**
     * Only drops the reference to the worker thread; the recorder and its state are left as they
     * are.
     */
    private void StopRecorder() {
        if (sRecorderInstance != null){
          mRecorderTh = null;
        }
    }
    
    /**
     * A recording already in progress is left alone and keeps its session id; only a fresh start
     * takes a new one.
     */
    private void startVoice() {
        if (isRecording() == true) {
            Log.d("SpeechBridge", "startVoice: already in recording state ");
        } else {
            mSessionId = SystemClock.elapsedRealtime(); // change Session ID
            startScan();
        }

    }

    public static boolean isRecording(){
        boolean bRecording = false;
        if (sRecorderInstance != null){
            bRecording = sRecorderInstance.isRecording();
        }
        return bRecording;
    }
    
    /**
     * The recording flag and volume are set before the thread starts, so they are in place when
     * the thread begins; each start creates a new Thread around the same Runnable recorder.
     */
    private void startScan() {
        if (sRecorderInstance != null) {
        	sRecorderInstance.setRecording(true);
            sRecorderInstance.setMicVolume(mVolume);
            mRecorderTh = new Thread(sRecorderInstance);
            mRecorderTh.start();
            Log.v("SpeechBridge", "start recorder thread");
        }
    }

    public void SetMicTimeOut(int timeout) {
        Log.v("SpeechBridge", "setMicTimeOut: " + timeout);
        mMicTimeOut = timeout;
        if (sRecorderInstance != null) {
            sRecorderInstance.setMicTimeOut(mMicTimeOut);
        }
    }

    /**
     * Static so it can be called without an instance; it acts on the shared recorder and does
     * nothing before init.
     */
    public static void RecStop(boolean sendAudio) {
        if (sRecorderInstance != null) {
            sRecorderInstance.RecStop(sendAudio);
        }
    }
}
