/*
 * Wraps audio playback for a WebView page: load takes a JSON request, resolves the url against the
 * page url and either fetches it over the network, opens it from the app assets, or reports an
 * error, then reports each outcome to the page through reportResult. Files whose url ends in ".bv"
 * are played by BVPlayer; everything else goes through the single MediaPlayer, and useBV32 picks
 * which of the two play, pause, stop, release and the progress task talk to. mState and mIsLoaded
 * are shared between load, continueLoad and the system pause and resume hooks, so play only starts
 * once continueLoad has marked the player ready.
 */
package com.allatra.platformapi;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;

import com.allatra.helper.Utils;
import com.allatra.service.NetworkTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioPlayer {
	private final Context mContext;
	private final WebView mWebView;
	private MediaPlayer mPlayer;
	private Handler mHandler;

	private String url;
	/**
	 * Callback ids passed back to NativeBridge.resultForCallback; 0 in the result means success,
	 * 100 a local load failure, 101 a refused play.
	 */
	private int loadFinishCallback;
	private int finishCallback;
	private int progressCallback = 0;
	/**
	 * Progress report period in milliseconds, overridden by "progressInterval".
	 */
	private int intervalReportTime = 100;

	private Handler bridgeHandler;
	private CheckPositionTask progressTask = null;
	private NetworkTask currentAudioTask;

	static {
		System.loadLibrary("tmfe30");
		Log.d("Allatra BV32", "tmfe30 library loaded");
	}

	public static final int STATE_PRE_READY = 1000;
	public static final int STATE_READY = 1001;
	public static final int STATE_PAUSED = 1002;
	public static final int STATE_KILL = 1003;
	public static final int BV32_AUDIO_FINISH_MSG = 1;

	private int mState;
	private boolean useBV32 = false;
	private BVPlayer bvPlayer = null;
	private boolean mIsLoaded;

	public AudioPlayer(Context ctx, WebView webView, JSONObject params,
			String playerUrl, Handler handler) {
		mContext = ctx;
		mWebView = webView;

		mPlayer = new MediaPlayer();
		// BV32_AUDIO_FINISH_MSG is what BVPlayer sends when its end marker is reached. It is turned
		// into the page's finish callback.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				Log.i("Audio", "message received");
				switch (msg.what) {
				case BV32_AUDIO_FINISH_MSG:
					reportResult(finishCallback, 0);
					break;
				default:
					break;
				}
			}
		};
		bridgeHandler = handler;
		Log.i("Audio", "Audio player created with url: "+ playerUrl);
		load(params, playerUrl);
	}

	public void load(JSONObject params, String playUrl) {
		try {
			// explicitly kill the progress task
			if (progressTask != null) {
				// Stopped before the "url" check, so a request without "url" still ends the old
				// progress reports.
				progressTask.stop();
				progressTask = null;
			}

			if (!params.has("url")) {
				return;
			}

			url = params.getString("url");

			if (params.has("progressInterval")) {
				intervalReportTime = params.getInt("progressInterval");
			}

			loadFinishCallback = params.getInt("loadFinishCallback");
			finishCallback = params.getInt("finishCallback");
			if (params.has("progressCallback")) {
				progressCallback = params.getInt("progressCallback");
			} else {
				Log.i("AUDIO", "No progress callback was given");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// A progress task starts ticking at once; with no callback id (0) no progress is ever
		// sent.
		if (progressCallback != 0) {
			progressTask = new CheckPositionTask(mHandler, progressCallback,
					intervalReportTime, JavaBridge.PROGRESS_AUDIO_CALLBACK);
		}

		// From here until continueLoad the player is PRE_READY, which lets onSystemPause mark a
		// still-loading player as paused.
		mState = STATE_PRE_READY;
		mIsLoaded = false;
		// reset returns the MediaPlayer to its idle state, which setDataSource needs before a
		// second load.
		mPlayer.reset();
		// A new load leaves BV32 mode; the previous BV32 player is stopped and released.
		useBV32 = false;
		if (bvPlayer != null) {
			bvPlayer.stop();
			bvPlayer.release();
			bvPlayer = null;
		}

		if (currentAudioTask != null) {
			// Cancels a fetch started by an earlier load that is still pending.
			currentAudioTask.cancel(true);
		}

		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				reportResult(loadFinishCallback, 0);
			}
		});
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				reportResult(finishCallback, 0);
			}
		});

		// "http:" and "https:" addresses are fetched directly. Any other url is resolved against playUrl.
		if (url.startsWith("http:") || url.startsWith("https:")) {
			loadRemote(url);
		} else {
			boolean bError = true;
			if (playUrl.startsWith("http:") || playUrl.startsWith("https:")) {
				try {
					loadRemote(new URL(new URL(playUrl), url).toString());
					bError = false;
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}

			} else {
				String fullName = createRelativePath(playUrl, url);

				// Local asset
				if (fullName.startsWith("file:///android_asset/")) {
					try {
						// AssetManager.openFd takes a path relative to the assets folder, so the
						// URL prefix is stripped.
						fullName = fullName.replaceFirst("file:///android_asset/",
								"");
						AssetFileDescriptor afd = mContext.getAssets().openFd(fullName);
						afd.getFileDescriptor();
						try {
							mPlayer.setDataSource(afd.getFileDescriptor(),
									afd.getStartOffset(), afd.getLength());
							bError = false;

							continueLoad();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (SecurityException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

				}

			}
			if (bError) {
				reportResult(loadFinishCallback, 100);
			}
		}

	}

	/**
	 * Fetches url through NetworkTask into a cached file whose path arrives in onDataLoaded, then
	 * hands it to the matching player.
	 */
	private void loadRemote(String url) {
		Utils.NetworkResultListener resultListener = new Utils.NetworkResultListener() {

			@Override
			public void onProgressChanged(int progress) {
			}

			@Override
			public void onError(int responseCode, long size_read) {
				// The response code from the fetch is passed to the page as the load result.
				reportResult(loadFinishCallback, responseCode);
			}

			@Override
			public void onDataLoaded(Context context, String result) {

				Log.v("Allatra", "Set Audio URI: "+result.toString());

				boolean bError = true;
				if (mPlayer != null) {
					try {

						File file = new File(result);

						// if this is a bv32 file, set the useBV32 flag to true;
						// the playback will be done using the BVPlayer object 
						if (url.endsWith(".bv")) {
							useBV32 = true;
							bvPlayer = new BVPlayer(mContext, mHandler);
							bvPlayer.loadFile(file);

							// no need to buffer the bv32 audio
							reportResult(loadFinishCallback, 0);
						} else {
							useBV32 = false;

							FileInputStream fis = new FileInputStream(file);
							// The MediaPlayer gets its load-finish report later from onPrepared,
							// after prepareAsync in continueLoad.
							mPlayer.setDataSource(fis.getFD());
						}

						bError = false;
						continueLoad();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (bError) {
					reportResult(loadFinishCallback, 100);
				}

			}
		};
		currentAudioTask = new NetworkTask(mContext, url, NetworkTask.FLAG_GET_CACHED_FILE | NetworkTask.FLAG_MAKE_FILE_VISIBLE | NetworkTask.FLAG_SUPPRESS_RETRY_DIALOG, "", "",
				resultListener, 0, null);
		currentAudioTask.execute();

	}

	/**
	 * Prepares the loaded audio and updates the player state.
	 */
	public void continueLoad() {
		boolean bError = true;
		try {

			// The BV32 path was decoded synchronously in loadFile, so only the MediaPlayer needs
			// preparing.
			if (!useBV32) {
				mPlayer.prepareAsync();
			}
			if (JavaBridge.isGlobalPaused()) {
				mState = STATE_PAUSED;
			}
			// A PAUSED state set here or earlier by onSystemPause survives; otherwise the player
			// becomes READY and play will start it.
			if (mState != STATE_PAUSED) {
				mState = STATE_READY;
			}
			mIsLoaded = true;

			bError = false;
		} catch (IllegalStateException e) {

			e.printStackTrace();
		}
		if (bError) {
			reportResult(loadFinishCallback, 100);
		}
	}

	public void reportResult(int callbackId, int result) {
		// For callbackId 7 and result 0 this gives
		// "javascript:NativeBridge.resultForCallback(7,[0])", which the WebView runs as script.
		String url = String.format(
				"javascript:NativeBridge.resultForCallback(%s,[%s])",
				callbackId, result);
		Log.d("CallBack", url);
		mWebView.loadUrl(url);
	}

	public void play() {
		boolean bError = true;
		try {
			Log.d("Allatra", "Play started");
			// In any other state, or on an exception, the page's finish callback receives 101
			// instead.
			if (mState == STATE_READY) {
				if (progressTask != null) {
					// Resets the last reported position so progress is sent again when playback
					// restarts from an earlier point.
					progressTask.reset();
				}
				if (this.useBV32) {
					bvPlayer.play();
				} else {
					mPlayer.start();
				}
				bError = false;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (bError) {
			String url = String
					.format("javascript:NativeBridge.resultForCallback(%s,[%s])",
							finishCallback, 101);
			Log.d("CallBack", url);
			mWebView.loadUrl(url);
		}

	}

	public void pause() {
		try {
			if (this.useBV32) {
				bvPlayer.pause();
			} else {
				mPlayer.pause();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stop() {

		try {
			if (this.useBV32) {
				bvPlayer.stop();
			} else {
				// do soft stop here: pause and seek to beginning
				mPlayer.pause();
				mPlayer.seekTo(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void release() {
		try {
			if (progressTask != null) {
				progressTask.stop();
			}
			if (this.useBV32) {
				if (bvPlayer.isPlaying()) {
					bvPlayer.stop();
				}
				bvPlayer.release();
				// The MediaPlayer exists from construction even in BV32 mode, so it is released
				// here too.
				mPlayer.release();
			} else {
				if (mPlayer.isPlaying()) {
					mPlayer.stop();
				}
				mPlayer.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onSystemPause() {
		try {
			// useBV32 is checked first because bvPlayer is null outside BV32 mode.
			if ((mPlayer != null && mPlayer.isPlaying())
					|| (useBV32 && bvPlayer.isPlaying())
					|| mState == STATE_PRE_READY) {
				mState = STATE_PAUSED;
				pause();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onSystemResume() {
		try {
			if (mState == STATE_PAUSED) {
				mState = STATE_READY;
				// Without mIsLoaded the state is only set to READY and the page must call play
				// itself.
				if (mIsLoaded) {
					play();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static String createRelativePath(String oriPath, String relpath) {
		if (relpath.startsWith("./")) {
			relpath = relpath.substring(2);
		}
		int idx = oriPath.lastIndexOf('/');
		String folder = oriPath.substring(0, idx);
		while (relpath.startsWith("../")) {
			idx = folder.lastIndexOf('/');
			folder = folder.substring(0, idx);
			relpath = relpath.substring(3);
		}
		// A folder with no '/' left is not prefixed, so relpath is returned unchanged.
		if (folder.lastIndexOf('/') >= 0) {
			relpath = folder + (relpath.startsWith("/") ? "" : "/") + relpath;
		}
		return relpath;
	}

	/**
	 * Polls the active player every interval ms on the given handler and sends position and
	 * duration to bridgeHandler with callbackType as the message what.
	 */
	protected class CheckPositionTask {
		private Handler handler;
		private int callback;
		private int interval;
		private int prevPos;
		private int callbackType;
		private boolean bStopped = true;

		private Runnable update = new Runnable() {
			@Override
			public void run() {
				sendProgress();
				// Reposts itself, so the polling keeps going until stop removes it.
				handler.postDelayed(this, interval);
			}
		};

		public CheckPositionTask(Handler handler, int callback, int interval,
				int callbackType) {
			this.handler = handler;
			this.callback = callback;
			this.interval = interval;
			this.prevPos = -1;
			this.callbackType = callbackType;
			bStopped = false;
			handler.postDelayed(update, interval);
		}

		public void sendProgress() {
			try {
				boolean isPlaying = (mPlayer.isPlaying() || (useBV32 && bvPlayer.isPlaying()));
				if (!bStopped && isPlaying) {
					int curPos;
					if (useBV32) {
						curPos = bvPlayer.getPosition();
					} else {
						curPos = mPlayer.getCurrentPosition();
					}
					// Sends only when the position has moved forward, so a stalled or paused
					// position is not reported twice.
					if (curPos > prevPos) {
						prevPos = curPos;

						int duration;
						if (useBV32) {
							duration = bvPlayer.getDuration();
						} else {
							duration = mPlayer.getDuration();
						}

						JSONObject returnObj = new JSONObject();
						returnObj.put("position", curPos);
						returnObj.put("duration", duration);
						returnObj.put("callback", callback);

						Log.d("player", "position: " + curPos + " duration:" + duration);

						// The JSON carries the callback id so the bridge knows which page callback
						// to answer.
						bridgeHandler.sendMessage(bridgeHandler.obtainMessage(
								callbackType, returnObj));
					}
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		public void stop() {
			bStopped = true;
			// removeCallbacks drops the pending run, and bStopped keeps any sendProgress still
			// executing from sending.
			handler.removeCallbacks(update);
		}

		public void reset() {
			// -1 is below any position, so the next tick after a reset always reports.
			prevPos = -1;
		}

	}
}
