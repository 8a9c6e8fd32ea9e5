/*
 * Hosts a full-screen WebView that runs a web app and links it to native code through two
 * channels: the shared JavaBridge, and the inner JavascriptInterface registered as "qasarBridge"
 * for simple audio playback and callbacks. onCreate reads launch extras to choose the URL, splash
 * and progress behaviour, then loads the page. Lifecycle, back and key events are forwarded to the
 * bridge, and the optional window.onPause and window.onResume hooks in the page are called. A
 * static lastInstance, together with JavaBridge's own last instance, lets later URI launches and
 * WeChat responses reach the activity now in front. In child-browser mode the activity reuses the
 * parent's bridge and reports navigation, failure and cancel events to it.
 */
package com.allatra;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allatra.helper.Localization;
import com.allatra.helper.Utils;
import com.allatra.platformapi.JavaBridge;
import com.allatra.service.AudioPlayTask;
import com.allatra.service.Settings;
import com.allatra.sns.wechat.WXHelper;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IWXAPIEventHandler so WeChat SDK responses delivered to this activity are turned into
 * JSON results for the SNS API.
 */
@TargetApi(11) public class WIGActivity extends AllatraActivity implements IWXAPIEventHandler {
	/**
	 * url parameters key parameter
	 */
	public static final String URL_PARAMS_KEY = "urlParams";
	public static final int REQUEST_CODE_RUN_URL = 100;
	public static final int REQUEST_CODE_TAKE_PICTURE = 101;
	public static final int REQUEST_CODE_PICK_IMAGE = 102;
	public static final String PARAM_DISPLAY_SPLASH = "WebViewDisplaySplash";
	public static final String PARAM_PROGRESS_HIDE_MANAGED_BY_JS = "WebViewProgressHideManagedByJS";
	public static final String PARAM_PROGRESS_LIMIT = "WebViewProgressLimit";
	/**
	 * Set in onCreate and again in every onResume, so it refers to the most recently created or
	 * resumed activity; nothing here clears it.
	 */
	private static WIGActivity lastInstance = null;
	private WebView webView;
	private JavascriptInterface bridge;
	private String server = "http://server.example";
	/**
	 * Callback id that the page waits on while a child started with REQUEST_CODE_RUN_URL is open;
	 * -1 means none is pending.
	 */
	private int destroyCallback = -1;
	/**
	 * One-shot receiver for the next onActivityResult; it is cleared after one message.
	 */
	private Handler resultHandler = null;
	private RelativeLayout videoLayout;
	private boolean displaySplash;
	private boolean progressHideManagedByJS;
	/**
	 * Share of the progress bar, in percent, that page loading fills in splash mode; the rest is
	 * filled through changeProgress.
	 */
	private int progressLimit;
	private RelativeLayout splashScreen;
	private ProgressBar progressBar;
	private Handler handler;
	private ChangeProgressLabelColorTask changeColorTask;
	private TextView progressLabel;
	private boolean stopSoundsOnPause;
	private JavaBridge javaBridge;
	/**
	 * When true the activity is a child browser: it shares the parent's JavaBridge, loads PlayURL
	 * unchanged and reports page events to the parent.
	 */
	private boolean inheritParentJavaBridge;

	@SuppressLint("SetJavaScriptEnabled") @TargetApi(11) @Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent launchIntent = getIntent();
		Uri uri = launchIntent.getData();
		// A launch that carries a data URI while another instance exists only hands the URI to the
		// existing bridge and closes, so a second copy of the web app is not started.
		if (uri != null) {
			if (lastInstance != null) {
				javaBridge = JavaBridge.getLastInstance();
				if (javaBridge != null) {
					javaBridge.getDeviceAPI().onUriLaunchFinished(uri);
				}
				finish();
				return;
			}
		}
		// When WXHelper.init returns true the launch counts as consumed and the activity closes
		// before lastInstance or javaBridge are set.
		if (WXHelper.init(this, launchIntent)) {
			finish();
			return;
		}
		lastInstance = this;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		stopSoundsOnPause = launchIntent.getBooleanExtra("StopSoundsOnPause", false);
		setContentView(R.layout.activity_wig_full);
		this.webView = (WebView) findViewById(R.id.webview);
		this.webView.setBackgroundColor(0);
		this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		if (Build.VERSION.SDK_INT >= 11) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		progressLimit = launchIntent.getIntExtra(PARAM_PROGRESS_LIMIT, 100);
		displaySplash = launchIntent.getBooleanExtra(PARAM_DISPLAY_SPLASH, false);
		progressHideManagedByJS = launchIntent.getBooleanExtra(PARAM_PROGRESS_HIDE_MANAGED_BY_JS, false);
		PushNotificationManager.register(this.getApplicationContext());
		boolean loadWithOverviewMode = launchIntent.getBooleanExtra("LoadWithOverviewMode", true);
		boolean useWideViewPort = launchIntent.getBooleanExtra("UseWideViewPort", true);
		Log.d("Allatra", "WIGActivity params: LoadWithOverviewMode=" + loadWithOverviewMode + " useWideViewPort=" + useWideViewPort);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(loadWithOverviewMode);
		webSettings.setUseWideViewPort(useWideViewPort);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setRenderPriority(RenderPriority.HIGH);
		// The splash is brought to the front before loading, so the page stays hidden until
		// endProgress hides the splash.
		if (displaySplash) {
			splashScreen = (RelativeLayout) findViewById(R.id.splashScreen);
			if (splashScreen != null) {
				splashScreen.bringToFront();
				splashScreen.setVisibility(View.VISIBLE);
			}
		}
		// Registered before loadUrl so the page can reach qasarBridge from its first script.
		bridge = new JavascriptInterface(WIGActivity.this);
		webView.addJavascriptInterface(bridge, "qasarBridge");
		webView.setWebViewClient(new MyWebViewClient());
		if (displaySplash) {
			progressBar = (ProgressBar) findViewById(R.id.progress);
			progressLabel = (TextView) findViewById(R.id.progress_label);
			if (progressLabel != null) {
				progressLabel.setText(Localization.getLocalizedText(this, "Loading"));
			}
			// The label colour cycle reposts itself every 2 ms on the main thread until
			// endProgress or onDestroy stops it.
			handler = new Handler();
			changeColorTask = new ChangeProgressLabelColorTask(handler, 2);
		} else {
			progressBar = (ProgressBar) findViewById(R.id.progress1);
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
		}
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				if (progressBar != null) {
					progressBar.setProgress(progress);
					if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
						progressBar.setVisibility(ProgressBar.VISIBLE);
					}
					if (displaySplash) {
						// In splash mode page loading fills only the first progressLimit percent;
						// with a limit of 60, progress 50 shows 30 and a finished load shows 60.
						// The splash closes here only when the scaled value reaches 100, which
						// needs a limit of 100 and hiding not managed by JS; otherwise endProgress
						// must be called from elsewhere.
						int nProgress = (int) (progress * (progressLimit / 100.0));
						progressBar.setProgress(nProgress);
						if (!progressHideManagedByJS && nProgress == 100) {
							endProgress();
						}
					} else {
						progressBar.setProgress(progress);
						if (progress == 100) {
							// Without a splash the small bar hides when loading completes and is
							// shown again by the check above when a new load reports less than
							// 100.
							progressBar.setVisibility(ProgressBar.GONE);
						}
					}
				}
			}

			@Override public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});
		boolean focusable = launchIntent.getBooleanExtra("Focusable", false);
		if (!focusable) {
			webView.setFocusable(false);
			webView.setFocusableInTouchMode(false);
		}
		inheritParentJavaBridge = launchIntent.getBooleanExtra("inheritParentJavaBridge", false);
		String url = "";
		if (!inheritParentJavaBridge) {
			javaBridge = JavaBridge.getInstance(this, webView);
			String urlParams = launchIntent.getStringExtra(URL_PARAMS_KEY);
			Log.d("WIGActivity", "URL_PARAMS_KEY: " + urlParams);
			int version = Utils.getMajorVersion(this);
			String localUrl = launchIntent.getStringExtra("LocalURL");
			Log.d("WIGActivity", "LocalURL: " + localUrl);
			String playUrl = launchIntent.getStringExtra("PlayURL");
			server = Settings.getAPIHost(this);
			// LocalURL wins over PlayURL, and its version tag goes into urlParams rather than the
			// URL; with no urlParams and major version 3 they become "?v=3".
			if (localUrl != null) {
				url = localUrl;
				if (urlParams == null) {
					urlParams = "";
				}
				urlParams += (urlParams.contains("?") ? "&" : "?") + "v=" + version;
			} else if (playUrl != null) {
				// An absolute PlayURL is used as given; a relative one is joined to the API host
				// and tagged, so "/game/index.html" with version 3 becomes host +
				// "/game/index.html?v=3", while "/p?x=1" gets "&v=3". With neither extra the empty
				// string is loaded.
				if (playUrl.startsWith("http")) {
					url = playUrl;
				} else {
					url = server + playUrl;
					url += (url.contains("?") ? "&" : "?") + "v=" + version;
				}
			}
			// Only when the SPID setting is "1015" is keynav=true appended to urlParams, with the
			// same choice of "?" or "&" as the version tag.
			if (Settings.getSPID(this).equals("1015")) {
				if (urlParams == null) {
					urlParams = "";
				}
				urlParams += (urlParams.contains("?") ? "&" : "?") + "keynav=true";
			}
			Log.d("Allatra", "WIGActivity urlParams: " + urlParams);
			// The final urlParams, which may be null, are saved under URL_PARAMS_KEY with a
			// synchronous commit, so they are stored before the page starts loading.
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString(URL_PARAMS_KEY, urlParams);
			editor.commit();
			// Only an activity that owns its bridge gives it a video layout and a base URL; a
			// child keeps the parent's settings.
			videoLayout = (RelativeLayout) findViewById(R.id.webviewRoot);
			javaBridge.setVideoLayout(videoLayout);
		} else {
			// Child mode takes whichever bridge was registered last, and PlayURL is loaded without
			// a host prefix or version tag.
			javaBridge = JavaBridge.getLastInstance();
			url = launchIntent.getStringExtra("PlayURL");
		}
		if (!inheritParentJavaBridge) {
			javaBridge.setBaseUrl(url);
		}
		Log.d("Allatra", "PlatformAPI run URL:" + url);
		this.webView.loadUrl(url);
	}

	/**
	 * Fills the part of the bar left after page loading; with progressLimit 60, progress 50 gives
	 * 60 + 20 = 80 and progress 100 gives 100.
	 */
	public void changeProgress(int progress) {
		if (progressBar != null) {
			progressBar.setProgress(progressLimit + (int) (progress * ((100 - progressLimit) / 100.0)));
		}
	}

	/**
	 * Each step is skipped when its object was never created, so without a splash this does
	 * nothing.
	 */
	public void endProgress() {
		if (splashScreen != null) {
			splashScreen.setVisibility(View.GONE);
		}
		if (changeColorTask != null) {
			changeColorTask.stop();
		}
	}

	public static WIGActivity getLastInstance() {
		return lastInstance;
	}

	public WebView getView() {
		return this.webView;
	}

	@Override public void onPause() {
		super.onPause();
		// The guard makes the hook optional: a page without window.onPause raises no error.
		String url = "javascript: window.onPause && window.onPause();";
		this.webView.loadUrl(url);
		javaBridge.getQasarAPI().stopRecognizing();
		// With StopSoundsOnPause all audio is released; otherwise it is only paused so onResume
		// can continue it.
		if (stopSoundsOnPause) {
			javaBridge.releaseAllAudio();
		} else {
			javaBridge.getJavaScriptInterface().pauseAllAudio();
		}
		javaBridge.pauseAllVideo();
		javaBridge.getDeviceAPI().onActivityPaused();
	}

	@Override public void onResume() {
		super.onResume();
		// Resuming reclaims both static last-instance slots, so URI launches and WeChat responses
		// go to the activity now in front.
		lastInstance = this;
		JavaBridge.setLastInstance(javaBridge);
		if (!stopSoundsOnPause) {
			javaBridge.getJavaScriptInterface().resumeAllAudio();
		}
		javaBridge.resumeAllVideo();
		String url = "javascript: window.onResume && window.onResume();";
		this.webView.loadUrl(url);
		javaBridge.getDeviceAPI().onActivityResumed();
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		if (changeColorTask != null) {
			changeColorTask.stop();
		}
		// Only the two MediaPlayers owned by the inner interface are released here; bridge audio
		// and video are released in cleanup.
		if (bridge != null) {
			bridge.player.release();
			bridge.bgPlayer.release();
		}
	}

	@Override public void onBack(View v) {
		Log.d("Allatra", "WIGActivity::onBack called");
		// A child only reports cancellation and always closes; otherwise the bridge's onBack can
		// consume the event, and when it returns true the activity stays open.
		if (inheritParentJavaBridge) {
			javaBridge.getDeviceAPI().onChildBrowserPageCancelled();
		} else {
			if (javaBridge.getDeviceAPI().onBack()) {
				return;
			}
		}
		cleanup();
		super.onBack(v);
	}

	/**
	 * Replaces the page with an empty asset, then points the webView field at a new WebView built
	 * from the application context. Later calls through the field, such as getView and the pause
	 * hook, reach that new view instead of the one in the layout.
	 */
	public void cleanup() {
		webView.loadUrl("file:///android_asset/empty.html");
		webView.freeMemory();
		webView = new WebView(getApplicationContext());
		javaBridge.getQasarAPI().stopRecognizing();
		javaBridge.releaseAllAudio();
		javaBridge.releaseAllVideo();
	}

	/**
	 * Hardware back follows the same path as the on-screen back button.
	 */
	@Override public void onBackPressed() {
		Log.d("WIGActivity", "onBackPressed");
		onBack(null);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Its methods are called from page JavaScript under the name "qasarBridge". Each MediaPlayer
	 * is created once and reused for every clip.
	 */
	public class JavascriptInterface {
		MediaPlayer player;
		MediaPlayer bgPlayer;

		public JavascriptInterface(Context c) {
			this.player = new MediaPlayer();
			this.bgPlayer = new MediaPlayer();
			// Playback starts only from these prepared listeners, and the identity check ties each
			// listener to its own player.
			this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override public void onPrepared(MediaPlayer mp) {
					if (mp == player) {
						player.start();
					}
				}
			});
			this.bgPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override public void onPrepared(MediaPlayer mp) {
					if (mp == bgPlayer) {
						bgPlayer.start();
					}
				}
			});
			// When a clip ends, the page's playing instance is told to stop, which keeps its state
			// in step with the player.
			this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override public void onCompletion(MediaPlayer mp) {
					String url = "javascript:playAudioCommand.playingInstance.stop();";
					webView.loadUrl(url);
				}
			});
			this.bgPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override public void onCompletion(MediaPlayer mp) {
					String url = "javascript:playBackgroundAudioCommand.playingInstance.stop();";
					webView.loadUrl(url);
				}
			});
			Log.i("MainAct", "Constr Javascr");
		}

		public void log(String s) {
			Log.i("AllatraWeb", s);
		}

		/**
		 * A new AudioPlayTask is made on every call, but the foreground player is shared, so a new
		 * path replaces what that player was playing.
		 */
		public void playStart(final String path) {
			Log.i("Javascript", path);
			new AudioPlayTask(WIGActivity.this, this.player, "").execute(path);
		}

		/**
		 * After stop, a MediaPlayer must be prepared again before it can play, which the next
		 * playStart arranges through AudioPlayTask.
		 */
		public void playStop() {
			Log.i("Javascript", "playStop");
			this.player.stop();
		}

		/**
		 * Same as playStart but with the background player, so one foreground and one background
		 * sound can play at once.
		 */
		public void bgPlayStart(String path) {
			Log.i("Javascript", path);
			new AudioPlayTask(WIGActivity.this, this.bgPlayer, "").execute(path);
		}

		public void bgPlayStop() {
			Log.i("Javascript", "playStop");
			this.bgPlayer.stop();
		}

		public void startRecognition() {
			Log.i("Javascript", "startRecognition");
		}

		public void tapToStop() {
			Log.i("Javascript", "tapToStop");
		}

		public void stopRecognition() {
			Log.i("Javascript", "stopRecognition");
		}

		public void setRecGrammar(String s) {
			Log.i("Javascript", "SetRecGrammar: " + s);
		}

		/**
		 * result is inserted unquoted into the script, so it must already be a JavaScript
		 * expression such as JSON or a quoted string. Id 7 with {"ok":1} gives
		 * javascript:NativeBridge.resultForCallback(7,{"ok":1}), and a null result gives the
		 * literal null.
		 */
		public void sendCallback(int callbackId, String result) {
			Log.v("MY", "sending callback: " + callbackId + " " + result);
			String formatString = "javascript:NativeBridge.resultForCallback(%s,%s)";
			String js = String.format(formatString, callbackId, result);
			webView.loadUrl(js);
		}

		public void initApp(final String userId,
			final String server,
			final String url,
			final String lang,
			int micTimeOut,
			int micVol) {
		}
	}

	@Override public void onReq(BaseReq req) {
		Log.v("WeChat onReq ", "type: " + req.getType());
	}

	@Override public void onResp(BaseResp resp) {
		Log.d("Wechat onResp", "resp type: " + resp.getClass().getName());
		// This instance's bridge is null when onCreate returned early, for example after
		// WXHelper.init, so the last registered bridge is used instead.
		JavaBridge jb = javaBridge;
		if (jb == null) {
			jb = JavaBridge.getLastInstance();
		}
		if (jb != null) {
			try {
				JSONObject inner = new JSONObject();
				inner.put("errorCode", resp.errCode);
				JSONObject object = new JSONObject();
				// Auth responses send {"result":{"errorCode":n,"code":...}} and share responses
				// send {"result":{"errorCode":n}}; other response types are ignored.
				if (resp instanceof SendAuth.Resp) {
					SendAuth.Resp authResp = (SendAuth.Resp) resp;
					final String code = authResp.code;
					Log.d("WeChat", "auth code: " + code);
					inner.put("code", code);
					object.put("result", inner);
					jb.getSNSAPI().fireAuthFinished(object);
				} else if (resp instanceof SendMessageToWX.Resp) {
					object.put("result", inner);
					jb.getSNSAPI().fireShareFinished(object);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only one handler is held, so a second call replaces the first before that one gets a result.
	 */
	public void registerResultHandler(Handler handler) {
		this.resultHandler = handler;
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v("Allatra", "WIGActivity.onActivityResult " + requestCode + " " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// A run-URL child closing answers the pending callback with null and clears it, so the
		// same id is never answered twice. Picture and image-pick results go to the image picker
		// API instead.
		if (destroyCallback != -1 && requestCode == REQUEST_CODE_RUN_URL) {
			bridge.sendCallback(destroyCallback, null);
			destroyCallback = -1;
		} else if ((requestCode == REQUEST_CODE_TAKE_PICTURE || requestCode == REQUEST_CODE_PICK_IMAGE)) {
			this.javaBridge.getImagePickerAPI().resultCallback(requestCode, resultCode, data);
		}
		if (resultHandler != null) {
			Log.v("Allatra", "WIGActivity sends message");
			// The message carries what = RESULT_OK, arg1 = resultCode, arg2 = requestCode and obj
			// = data.
			resultHandler.sendMessage(resultHandler.obtainMessage(RESULT_OK, resultCode, requestCode, data));
			resultHandler = null;
		}
	}

	@Override public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		View currentFocus = getWindow().getCurrentFocus();
		// Only key-down presses of the D-pad keys UP through CENTER (codes 19 to 23) and ENTER are
		// reported, as decimal strings. The event is not consumed and still goes to super.
		if (event.getAction() == KeyEvent.ACTION_DOWN && ((keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_CENTER) || keyCode == KeyEvent.KEYCODE_ENTER)) {
			Log.i("dispathKeyEvent", "keyCode: " + keyCode);
			javaBridge.getDeviceAPI().onDeviceKeyPressed(String.valueOf(keyCode));
		}
		return super.dispatchKeyEvent(event);
	}

	@Override public void startActivityForResult(Intent intent, int requestCode) {
		// Every call overwrites destroyCallback from the intent's extra, and resets it to -1 when
		// that extra is absent.
		destroyCallback = intent.getIntExtra("destroyCallback", -1);
		super.startActivityForResult(intent, requestCode);
	}

	private class MyWebViewClient extends WebViewClient {
		@Override public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.v("Allatra", "onPageFinished: " + url);
		}

		@Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.v("Allatra", "onReceivedError: " + errorCode + " " + description + " " + failingUrl);
			// Only a child reports load errors, as {"result":{"errorCode","errorMessage","url"}};
			// a main page just logs them.
			if (inheritParentJavaBridge) {
				try {
					JSONObject inner = new JSONObject();
					inner.put("errorCode", errorCode);
					inner.put("errorMessage", description);
					inner.put("url", failingUrl);
					JSONObject object = new JSONObject();
					object.put("result", inner);
					javaBridge.getDeviceAPI().onChildBrowserPageFailed(object);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override public void onLoadResource(WebView view, String url) {
			Log.v("Allatra", "onLoadResource: " + url);
			super.onLoadResource(view, url);
		}

		@Override public void onScaleChanged(WebView view, float oldScale, float newScale) {
			Log.v("Allatra", "onScaleChanged: " + oldScale + " to " + newScale);
			super.onScaleChanged(view, oldScale, newScale);
		}

		@Override public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			Log.v("Allatra", "shouldInterceptRequest: " + url);
			return super.shouldInterceptRequest(view, url);
		}

		@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.v("Allatra", "shouldOverrideUrlLoading: " + url);
			// A child reports each navigation request as a page load with errorCode 0. Returning
			// super's result leaves the loading itself to the WebView.
			if (inheritParentJavaBridge) {
				try {
					JSONObject inner = new JSONObject();
					inner.put("errorCode", 0);
					inner.put("url", url);
					JSONObject object = new JSONObject();
					object.put("result", inner);
					javaBridge.getDeviceAPI().onChildBrowserPageLoaded(object);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	/**
	 * Animates the loading label's colour on the given Handler until stop removes the pending
	 * update.
	 */
	protected class ChangeProgressLabelColorTask {
		private Handler handler;
		private int interval;
		private int currentState;
		/**
		 * Values are colour ints as taken by TextView.setTextColor; the bounce below needs at
		 * least two entries to stay in range.
		 */
		private int[] colors = { -1097665, -1096637, -1095352, -1028531, -1027502, -960682, -959397, -892576, -891547,
				-824727, -823442, -822413, -755592, -754308, -687487, -686458, -619637, -618353, -551532, -550503,
				-549218, -482398, -481369, -414548, -413263, -346443, -345414, -278593, -277308, -210487 };
		private int increment;

		public ChangeProgressLabelColorTask(Handler handler, int interval) {
			increment = -1;
			currentState = 0;
			this.handler = handler;
			this.interval = interval;
			// update is a field initializer, so it is already set when this constructor posts it.
			handler.postDelayed(update, interval);
		}

		// Cycles the label colour back and forth through the colour table
		private Runnable update = new Runnable() {
			@Override public void run() {
				if (progressLabel != null) {
					progressLabel.setTextColor(colors[currentState]);
				}
				// The direction flips at both ends. Starting with increment -1 at index 0, the
				// first run flips it to +1, the index climbs to 29, flips to -1 and falls back to
				// 0, so each end colour shows once per pass.
				if (currentState == colors.length - 1 || currentState == 0) {
					increment = -increment;
				}
				currentState += increment;
				handler.postDelayed(this, interval);
			}
		};

		/**
		 * Each run reposts itself, so removing the pending update ends the cycle.
		 */
		public void stop() {
			handler.removeCallbacks(update);
		}
	}
}
