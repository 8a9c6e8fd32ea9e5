/*
 * Embeds a video player in a RelativeLayout that also holds a WebView, and reports load, finish
 * and progress events back to the page's JavaScript through NativeBridge.resultForCallback URLs
 * and a bridge Handler. A load downloads the URL with a NetworkTask. When the file arrives, the
 * code either sets up a GL surface with a renderer, or creates or reuses a VideoView subclass,
 * sizes it by displayMode and adds it to the layout. mState goes to PRE_READY at load and to READY
 * or PAUSED once the video path is set, and play and playSeek only start playback in READY. Two
 * allowed-flags let each load raise its load callback once, and each play raise its finish
 * callback once.
 */
package com.allatra.platformapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.broov.player.AudioThread;
import com.broov.player.DemoRenderer;
import com.broov.player.GLSurfaceView_SDL;
import com.broov.player.Globals;
import com.allatra.helper.Utils;
import com.allatra.service.NetworkTask;
import com.allatra.service.Settings;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Notes:
 * 1) FFMPEG vs BUILT IN PLAYER
 * 		It is possible to toggle between the video player which uses FFMPEG or the Android native player.
 * 
 * 2) LOAD & PLAY
 * 		A video load cancels any in-progress load so the last item wins.
 */

public class VideoPlayer {
	/**
	 * Values for mState. play and playSeek report an error in UNINITIALIZED and PRE_READY, and
	 * onSystemPause and onSystemResume move between PAUSED and READY.
	 */
	public static final int STATE_UNINITIALIZED = 1000;
	public static final int STATE_PRE_READY = 1001;
	public static final int STATE_READY = 1002;
	public static final int STATE_PAUSED = 1003;
	public static final int STATE_KILL = 1004;
	public static final boolean IS_NEW_API = false;
	public static final boolean IS_OLD_API = true;
	public static final boolean ANY_API = false;
	/**
	 * Set once in the constructor, and it picks the branch that every playback method takes: the
	 * GL renderer when true, the VideoView when false.
	 */
	public boolean useFFmpeg = false;

	private int left;
	private int top;
	private int zOrder;
	private int width;
	private int height;

	private String url;	
	private String displayMode;

	/**
	 * 0 means no progress reporting. This value and intervalReportTime are read only when the
	 * native player is first created, so a later load does not start or retime a progress task.
	 */
	private int progressCallback = 0;
	private int loadFinishCallback;
	private int finishCallback;

	/**
	 * loadFinishCallbackAllowed is set again by each load and cleared by onPrepared.
	 * finishCallbackAllowed is set again by play and playSeek and cleared by whichever of
	 * onCompletion or the playSeek end watcher fires first.
	 */
	private boolean loadFinishCallbackAllowed = true;
	private boolean finishCallbackAllowed = true;

	private Context mContext;
	private MeasuredVideoView mPlayer;
	private RelativeLayout mLayout;
	private Handler bridgeHandler;

	private Handler mHandler;
	private WebView mWebView;
	private CheckPositionTask progressTask;
	private int intervalReportTime = 1000;
	/**
	 * The pending download. A new load or shutdown cancels it, and initPlayer clears it once the
	 * path is set.
	 */
	private NetworkTask mCurrentVideoTask;
	private AudioThread mAudioThread;
	private int mState = STATE_UNINITIALIZED;
	/**
	 * Set by stop so that the next play starts again from position 0 instead of resuming.
	 */
	private boolean mIsStopped;
	/**
	 * True only after setVideoPath succeeded. onSystemResume restarts playback only when it is
	 * set.
	 */
	private boolean mIsLoaded;
	private GLSurfaceView_SDL mSurfaceView;
	private DemoRenderer glRenderer;
	private Runnable waitForEnd; // playSeek's end watcher

	public VideoPlayer(Context context, RelativeLayout layout, WebView webView,
			JSONObject params, Handler handler) {
		mContext = context;
		mLayout = layout;
		mWebView = webView;
		bridgeHandler = handler;
		// The renderer path is chosen only when the SPID setting equals "1015"; any other value
		// uses the VideoView.
		useFFmpeg = Settings.getSPID(mContext).equals("1015");
		// If a key is missing, the fields read after it keep their defaults, and load still runs.
		try {
			left = params.getInt("left");
			top = params.getInt("top");
			width = params.getInt("width");
			height = params.getInt("height");
			zOrder = params.getInt("zOrder");
			displayMode = params.getString("displayMode");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		load(params);
	}
	
    public void load(JSONObject params) {
    	boolean bError = false;
    	loadFinishCallbackAllowed = true;
        try {
            // url, loadFinishCallback and finishCallback are required. A missing one throws
            // JSONException and reports 100 to whatever loadFinishCallback held at that point.
            url = params.getString("url");
            if (params.has("progressInterval"))
            	intervalReportTime = params.getInt("progressInterval");
        	loadFinishCallback = params.getInt("loadFinishCallback");
        	finishCallback = params.getInt("finishCallback");
        	if(params.has("progressCallback"))
            	progressCallback = params.getInt("progressCallback");
            else
            	Log.i("VIDEO", "No progress callback was given");
        	// PRE_READY is set before the download, so play and playSeek report 101 until
        	// initPlayer finishes.
        	mState = STATE_PRE_READY;
        	
        	// the load may be called while the previous load is pending.  kill the previous one if it hasn't yet completed
        	mIsLoaded = false;
        	if (mCurrentVideoTask != null)
        		mCurrentVideoTask.cancel(true);
        	// onDataLoaded receives the path of the downloaded file, which then becomes the source
        	// for both player paths.
        	Utils.NetworkResultListener resultListener = new Utils.NetworkResultListener() {
    			@Override
        		public void onDataLoaded(Context context, String result) {
    	        	Log.v("Allatra", "Set Video URI: " + result.toString());
    	        	boolean bError = false;
    	        	try {
    		        	if(useFFmpeg) {
    		            	
    		            	// The renderer reads the file name from this global, so it is set
    		            	// before the surface is created or swapped.
    		            	Globals.fileName = result;
    			        	if (mSurfaceView == null) {
    			        		// First load: initSDL builds the surface and the renderer, then
    			        		// computeSize adds the surface to the layout.
    			        		initSDL();
    			    			computeSize(result);
    			        	} else {
    			        		// re-create the surface, attach the existing renderer & re-add the surface.
    			        		glRenderer.exit();
    			        		mLayout.removeView(mSurfaceView);
    							mSurfaceView = new GLSurfaceView_SDL(mContext);
    							mSurfaceView.setRenderer(glRenderer);
    							glRenderer.setSurfaceView(mSurfaceView);
    							computeSize(result);
    			        	}
    		        	} else {
    		        		// at this point, if not initialized, new up the player then add it to the layout.  if the 
    		        		// player is already initialized then the restart support needs to be leveraged.
    			        	if(mPlayer == null) {
    			    	        mPlayer = new MeasuredVideoView(mContext);
    			    			if(progressCallback != 0) {
    			    				mHandler = new Handler();
    			    			    progressTask = new CheckPositionTask(mHandler, progressCallback, intervalReportTime, JavaBridge.PROGRESS_VIDEO_CALLBACK);
    			    			}
    			        		computeSize(result);
    			        	} else {
    			        		// START CLEANUP OF THE PLAYER INSTANCE //
    			        		mPlayer.stopPlayback();
    			        		if (mHandler != null)
    			        			mHandler.removeCallbacks(waitForEnd);
    			        		// "pad" fits the box to the new video's aspect
    			        		if (displayMode.equals("pad") && Integer.valueOf(Build.VERSION.SDK) >= 10)
    			        			mPlayer.setLayoutParams(computeVideoSize(result));
    			        		
    		        			// if an existing player resets the uri to play a new video, then it must
    		                    // re-initialize certain things as if creating a new player
    		                	initPlayer(result, false);                    	
    		                	// END CLEANUP //
    		        		}
    		            }
    		        } catch (Exception e) {
    					e.printStackTrace();
    					bError = true;
    				}
    		        
                    if (bError)
                    {
                    	// Any exception while setting up the view reports load code 100.
                    	reportLoadErrorResult(100);
                    }
        		}

				@Override
				public void onError(int statusCode, long responseTime) {
					// A failed download passes the network status code to the load callback in
					// place of 100.
					reportLoadErrorResult(statusCode);
				}

				@Override
				public void onProgressChanged(int progress) {}
            };
            mCurrentVideoTask = new NetworkTask(mContext, url, NetworkTask.FLAG_GET_CACHED_FILE | NetworkTask.FLAG_MAKE_FILE_VISIBLE | NetworkTask.FLAG_SUPPRESS_RETRY_DIALOG, "", "", resultListener, 0, null);
            mCurrentVideoTask.execute();
        } catch (JSONException e) {
        	e.printStackTrace();
        	bError = true;
        } catch (Exception e) {
			e.printStackTrace();
			bError = true;
		}
        
        if (bError)
        {
        	reportLoadErrorResult(100);
        }
    }

	/**
	 * Turns displayMode into layout params of width by height. center_horizontal uses top and
	 * ignores left, and center_vertical uses left and ignores top. pad letterboxes from a frame on
	 * API 10 and above. Below that, pad centres horizontally and asks onPrepared to resize later.
	 * Any other mode places the box at left and top.
	 */
	private void computeSize(String videoPath) {
		// Initialize the size and position of the player
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		if(displayMode.equals("center_horizontal")) {
			lp.topMargin = top;
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			setLayoutParams(videoPath, lp, false);
		} else if(displayMode.equals("center_vertical")) {
			lp.leftMargin = left;
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			setLayoutParams(videoPath, lp, false);
		} else if(displayMode.equals("pad")) {
			if(Integer.valueOf(Build.VERSION.SDK) >= 10) {
				setLayoutParams(videoPath, computeVideoSize(videoPath), false);
			} else {
				lp.topMargin = top;
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				setLayoutParams(videoPath, lp, true);
			}
		} else {
			lp.topMargin = top;
			lp.leftMargin = left;
			setLayoutParams(videoPath, lp, false);
		}
	}
	
	/**
	 * mContext must be an Activity for the AudioThread. Otherwise the cast throws, and
	 * onDataLoaded reports 100. The renderer gets this player so that it can reach back into it.
	 */
	private void initSDL() {
        // Initialize the Java side of the C code
        Globals.LoadNativeLibraries();
        System.out.println("native libraries loaded");
        mAudioThread = new AudioThread((Activity)mContext);
        System.out.println("Audio thread initialized");
        mSurfaceView = new GLSurfaceView_SDL(mContext);
        glRenderer = new DemoRenderer(mSurfaceView, this);
        mSurfaceView.setRenderer(glRenderer);
        System.out.println("Set the surface view renderer");
        mSurfaceView.setFocusable(true);
        mSurfaceView.requestFocus();
	}
	
	/**
	 * Uses the same JavaScript entry point as a successful load. Only the code in the array tells
	 * the page that this was an error.
	 */
	private void reportLoadErrorResult(int errorCode) {
	    String url = String.format("javascript:NativeBridge.resultForCallback(%s,[%s])", loadFinishCallback, errorCode);			                    
		Log.d("Allatra", "_VIDEO load error callBack " + url);
	    mWebView.loadUrl(url);
	}

	private void reportPlaybackErrorResult(int errorCode) {
	    String url = String.format("javascript:NativeBridge.resultForCallback(%s,[%s])", finishCallback, errorCode);			                    
		Log.d("Allatra", "_VIDEO playback error callBack " + url);
	    mWebView.loadUrl(url);
	}
    
	/**
	 * Seeks to start (ms), plays, then polls every 50 ms. For example, with end 10000 it pauses
	 * once the position reaches 9950 and raises the finish callback with 0. A negative end keeps
	 * polling until stop, shutdown or a new load removes it. PAUSED does nothing, and the renderer
	 * path ignores the call without any error.
	 */
	public void playSeek(int start, int end) {
		boolean bError = false;
		// Used both as the polling interval and as the margin before end at which playback counts
		// as finished.
		final int boundaryConditionTest = 50;
		finishCallbackAllowed = true;
		
		try {
    		if(useFFmpeg)
    		{
    			// not supported in this player
        	} else {
	    		if ((mPlayer == null) || (mState == STATE_PRE_READY) || (mState == STATE_UNINITIALIZED))
	    			bError = true;
	        	else if (mState == STATE_READY)
	        	{
					// the end watcher of an earlier playSeek gives way to this one
					if (mHandler != null)
						mHandler.removeCallbacks(waitForEnd);
					// The seek comes before start, so playback begins at the requested offset.
					mPlayer.seekTo(start);
					mIsStopped = false;
	        		mPlayer.start();
	        		waitForEnd = new Runnable() {
	    				public void run() {
	    					// break out of this loop when we have reached or passed the end of the clip
	    					// (an end below 0 is none).
	    					if (end >= 0 && mPlayer.getCurrentPosition() >= end - boundaryConditionTest)
	    					{
	    						try {
		    						if (mPlayer != null)
		    						{
		    							mPlayer.pause();
		    							mHandler.removeCallbacks(this);
		    							// The flag is shared with onCompletion, so only one finish
		    							// callback goes out per play.
		    							if (finishCallbackAllowed)
		    							{
		    								finishCallbackAllowed = false;
		    								raiseFinishCallback(0);
		    							}
		    						}
	    						} catch (Exception ex) {
	    							ex.printStackTrace();
	    							mHandler.removeCallbacks(this);
	    						}
	    					}
	    					else
	    						mHandler.postDelayed(this, boundaryConditionTest);	    					
	    				}
	    			};
	    			// mHandler exists already only when a progress callback was given at first
	    			// creation.
	    			if(mHandler == null)
	    				mHandler = new Handler();
	    			mHandler.postDelayed(waitForEnd, boundaryConditionTest);
	    		}
        	}
		} catch (Exception e) {
			e.printStackTrace();
			bError = true;
		}
		
		if(bError)
        {
        	reportPlaybackErrorResult(101);
        }
	}
	
    /**
     * The renderer path delegates with no state checks. On the native path, a player in PAUSED is
     * left alone without an error, and after stop it restarts from 0.
     */
    public void play() {
    	boolean bError = false;
		finishCallbackAllowed = true;
    	try {
    		if(useFFmpeg)
    		{
    			glRenderer.play();
        	} else {
	        	if ((mPlayer == null) || (mState == STATE_PRE_READY) || (mState == STATE_UNINITIALIZED))
	        		bError = true;
	        	else if (mState == STATE_READY)
	        	{
	        		if (mIsStopped)
	        			mPlayer.seekTo(0);
                    mIsStopped = false;
	        		mPlayer.start();
	        	}
        	}
        } catch (Exception e) {
			e.printStackTrace();
			bError = true;
		}
        
        if(bError)
        {
        	reportPlaybackErrorResult(101);
        }
    }

    /**
     * Leaves mState and any playSeek end watcher untouched. The watcher keeps polling and fires
     * once play passes the end.
     */
    public void pause() {
		try
		{
	    	if(useFFmpeg)
	    	{
	    		glRenderer.pause();
	    	} else {
	    		if(mPlayer != null)
	    			mPlayer.pause();
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Unlike pause, this marks the clip stopped so that play rewinds, and it removes the playSeek
     * end watcher. The player stays prepared.
     */
    public void stop() {
    	try
    	{
	    	if(useFFmpeg)
	    	{
	    		glRenderer.stop();
	    	} else {
	    		if(mPlayer != null)
	    			mPlayer.pause();
				mIsStopped = true;
				if (mHandler != null)
					mHandler.removeCallbacks(waitForEnd);
	    	}
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Only changes visibility, and playback is not paused.
     */
    public void hide() {
    	try
    	{
	    	if(useFFmpeg)
	    	{
	    		if(mSurfaceView != null)
	    			mSurfaceView.setVisibility(View.GONE);
	    	} else {
	    		if(mPlayer != null)
	    			mPlayer.setVisibility(View.GONE);
	    	}
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public void setVolume(int volume) {
    	// Values outside 0..100 are ignored, and so is a volume while no native player exists.
    	if (volume >= 0 && volume <= 100 && mPlayer != null)
    		mPlayer.setVolume(volume);
    }
    
    public void unhide() {
    	try
    	{
	    	if(useFFmpeg)
	    	{
	    		if(mSurfaceView != null)
	    			mSurfaceView.setVisibility(View.VISIBLE);
	    	} else {
	    		if(mPlayer != null)
	    			mPlayer.setVisibility(View.VISIBLE);
	    	}
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * PRE_READY also becomes PAUSED, so onSystemResume can act on a load that was pending.
     * initPlayer then sets the state again from JavaBridge.isGlobalPaused.
     */
    public void onSystemPause()
    {
    	// the view has been hidden or selected another app.  stop playback.  don't perform this action 
    	// if stop was previously called or not loaded at all.
		if (((mPlayer != null) && (mPlayer.isPlaying())) || (mState == STATE_PRE_READY))
		{
			mState = STATE_PAUSED;
			pause();
		}
    }
    
    /**
     * Only a state this class marked PAUSED resumes. Without mIsLoaded, the state just becomes
     * READY for a later play.
     */
    public void onSystemResume()
    {
    	// the view is being displayed again or the application has been selected.  resume playback
    	if (mState == STATE_PAUSED)
    	{
    		mState = STATE_READY;
    		if (mIsLoaded)
    			play();
    	}
    }
    
    /**
     * Same as onDestroy, but it also removes the native view from the layout.
     */
    public void release() {
    	if(progressTask != null)
    		progressTask.stop();
    	shutdown(true);
    }

    public void onDestroy() {
    	if(progressTask != null)
    		progressTask.stop();
    	shutdown(false);
    }
    
    /**
     * Cancels the download and the end watcher first, so that neither can act on a player being
     * torn down. Exceptions are logged and swallowed.
     */
    private void shutdown(boolean removeFromLayout) {
    	try
    	{
	    	if (mCurrentVideoTask != null)
	    		mCurrentVideoTask.cancel(true);
	    	if (mHandler != null)
	    		mHandler.removeCallbacks(waitForEnd);
	    	if(useFFmpeg) {
	    		glRenderer.exitApp();
	    		mLayout.removeView(mSurfaceView);
	    	}
	    	else {
		        if(mPlayer != null) {
		        	mPlayer.stopPlayback();
		        	if(mLayout != null && removeFromLayout) {
		        		mLayout.removeView(mPlayer);
		        	}
		        }
	    	}
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Reads a frame from the file to get its pixel size. If no frame or a zero dimension comes
     * back, it assumes 640x480 and then letterboxes through computePadParams.
     */
    @SuppressLint("NewApi")
	public RelativeLayout.LayoutParams computeVideoSize(String videoPath) {
    	MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    	retriever.setDataSource(videoPath);
    	Bitmap bmp = retriever.getFrameAtTime();
    	try {
    		retriever.release();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	int videoHeight = 0;
    	int videoWidth = 0;
    	if(bmp != null) {
    		videoHeight = bmp.getHeight();
    		videoWidth = bmp.getWidth();
    	}
    	if(videoWidth == 0 || videoHeight == 0) {
    		videoWidth = 640;
    		videoHeight = 480;
    	}
    	
    	return computePadParams(videoWidth, videoHeight);
    }
    
    /**
     * Fits the video inside the width by height box, keeping its aspect ratio, and centres it on
     * the shorter axis. For a box of 800x600 at 0,0 and a video of 1280x720, 1.78 > 1.33, so
     * play_height = 800*720/1280 = 450 and topMargin = (600-450)/2 = 75. Integer division
     * truncates.
     */
    public RelativeLayout.LayoutParams computePadParams(int videoWidth, int videoHeight) {
    	double ratio = (double)videoWidth / (double)videoHeight;
		double needed_ratio = (double)width / (double)height;
		// The constructor sizes are placeholders that both branches overwrite.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(videoWidth, videoHeight);
		if(ratio > needed_ratio) {
			int play_height = width * videoHeight / videoWidth;
			lp.height = play_height;
			lp.width = width;
			lp.leftMargin = left;
			lp.topMargin = top + ((height - play_height) / 2);
		} else {
			int play_width = height * videoWidth / videoHeight;
			lp.width = play_width;
			lp.height = height;
			lp.leftMargin = left + ((width - play_width) / 2);
			lp.topMargin = top;
		}
		return lp;
    }
    
    public void setLayoutParams(String videoPath, RelativeLayout.LayoutParams lp, boolean isOldAPI) {
		View view = null;
		if(useFFmpeg) { 
			view = mSurfaceView;
		}
		else {
			view = mPlayer;
		}
		// A zOrder of 0 or less inserts the view at index 0, behind the other children. A positive
		// value appends it and brings it to the front.
		if(zOrder <= 0)
			mLayout.addView(view, 0, lp);
		else {
			mLayout.addView(view, lp);
			mLayout.bringChildToFront(view);
		}
		
		// The renderer path needs nothing more. The native path goes on to attach listeners and
		// set the source.
		if(!useFFmpeg)
			initPlayer(videoPath, isOldAPI);
    }
    
	public void raiseLoadFinishCallback(int code)
	{
	    String url = String.format("javascript:NativeBridge.resultForCallback(%s,[%s])", loadFinishCallback, code);			                    
		Log.d("Allatra", "_VIDEO load finish callBack" + url);
	    mWebView.loadUrl(url);
	}

	public void raiseFinishCallback(int code)
	{
	    String url = String.format("javascript:NativeBridge.resultForCallback(%s,[%s])", finishCallback, code);			                    
		Log.d("Allatra", "_VIDEO finish callBack " + url);
	    mWebView.loadUrl(url);
	}
	
	/**
	 * Replaces the prepared and completion listeners on every call, then sets the source. On
	 * success, the state becomes PAUSED if the app is globally paused and READY otherwise, and
	 * mIsLoaded is set. Any failure reports load code 100.
	 */
	public void initPlayer(String videoPath, boolean isOldAPI) {
		boolean bError = false;
		Log.d("Allatra", "_VIDEO initPlayer videoPath=" + videoPath + " isOldAPI=" + isOldAPI);
		
		try {
			if(mPlayer != null) {
			    mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	                @Override
	                public void onPrepared(MediaPlayer mp)
	                {
	                    // Kept so that MeasuredVideoView.setVolume has a MediaPlayer to act on.
	                    mPlayer.mediaPlayer = mp;
	                    
						Log.d("Allatra", "_VIDEO onPrepared called, allowed=" + loadFinishCallbackAllowed);

						// the original video height and width are required for this calculation.  the video width and 
						// height are not known until onPrepared is called.  
	                    boolean bError = false;
	                    try {
		                    // Only the pad mode on an older API passes true, because there the
		                    // video size is known only from the prepared player.
		                    if (isOldAPI) {
		                    	RelativeLayout.LayoutParams newParams = computePadParams(mp.getVideoWidth(), mp.getVideoHeight());
			    				mPlayer.setLayoutParams(newParams);
			    			}
	                    } catch (Exception e) {
							e.printStackTrace();
							bError = true;
						}
	                    
	                    // The player goes back to position 0 before the page hears that loading
	                    // finished. The code is 100 if resizing threw and 0 otherwise, and it is
	                    // sent at most once per load.
	                    mPlayer.seekTo(0);
						if (loadFinishCallbackAllowed)
						{
							loadFinishCallbackAllowed = false;
							raiseLoadFinishCallback(bError ? 100 : 0);
						}
	                }
	            });
			
	            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	                @Override
	                public void onCompletion(MediaPlayer mp)
	                {
						Log.d("Allatra", "_VIDEO onCompletion called, allowed=" + finishCallbackAllowed);
						if (finishCallbackAllowed)
						{
							finishCallbackAllowed = false;
							raiseFinishCallback(0);
						}
	                }
	            });
			}
            
            try {
				// A failing setVideoPath leaves the state unchanged and reports 100 below.
				mPlayer.setVideoPath(videoPath);
			} catch (Exception e) {
				e.printStackTrace();
				bError = true;
			}
	    	
	    	// if no error and the mPlayer is still instantiated then the player initialized correctly.
			if ((!bError) && (mPlayer != null))
			{
				mState = JavaBridge.isGlobalPaused() ? STATE_PAUSED : STATE_READY;
				mIsLoaded = true;
			    	
	    		mPlayer.requestFocus();
	    	}

	    	// The download has been consumed, so a later load or shutdown has nothing to cancel.
	    	mCurrentVideoTask = null;
		} catch (Exception e) {
			bError = true;
			e.printStackTrace();
		}
        
    	if (bError)
    	{
    		reportLoadErrorResult(100);
    	}
	}
	
	/**
	 * onMeasure takes its size straight from the measure specs rather than the video's aspect
	 * ratio, so the view fills the box its layout params give it. For computePadParams output that
	 * box already has the video's ratio.
	 */
	public class MeasuredVideoView extends VideoView {
		private boolean muted = false;
		private MediaPlayer mediaPlayer;
		
	    public MeasuredVideoView(Context context) {
	        super(context);
	    }
	   
	    @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        int width = getDefaultSize(0, widthMeasureSpec);
	        int height = getDefaultSize(0, heightMeasureSpec);
	        setMeasuredDimension(width, height);
	    }
	    
	    public boolean isMuted() {
	    	return muted;
	    }
	    
	    public void setVolume(int amount) {
			// Maps 0..100 onto a logarithmic gain curve. 100 gives 1.0 because log(0) is skipped,
			// 0 gives 1 - log(100)/log(100) = 0, and 90 gives 1 - log(10)/log(100) = 0.5. The
			// mediaPlayer field is only assigned in onPrepared; until then no volume is set.
			final float volume = (float) (1 - (((100 - amount > 0) ? Math.log(100 - amount) : 0.0) / Math.log(100)));
			if (mediaPlayer != null)
				mediaPlayer.setVolume(volume, volume);
	    }
	}
	
	/**
	 * Starts polling as soon as it is constructed and keeps going until stop. Each tick, if
	 * playback moved, it sends position, duration and the callback id as a JSONObject to
	 * bridgeHandler, with callbackType as the message what.
	 */
	protected class CheckPositionTask
	{
		private Handler handler;
		private int callback;
		private int interval;
		private int prevPos;
		private int callbackType;
		
		public CheckPositionTask(Handler handler, int callback, int interval, int callbackType) {
			this.handler = handler; 
			this.callback = callback;
			this.interval = interval;	
			// -1 never equals a real position, so the first tick that finds the player playing
			// always reports.
			this.prevPos = -1;
			this.callbackType = callbackType;
			handler.postDelayed(update, interval);
		}

		public void stop() {
			handler.removeCallbacks(update);
		}
		
		private Runnable update = new Runnable() {
			public void run() {
				try {
					if(mPlayer.isPlaying()) {
						int curPos = mPlayer.getCurrentPosition();
						if(curPos != prevPos) {
							prevPos = curPos;
							int duration = mPlayer.getDuration();			
							JSONObject returnObj = new JSONObject();
							returnObj.put("position", curPos);
							returnObj.put("duration", duration);
							returnObj.put("callback", callback);
							bridgeHandler.sendMessage(bridgeHandler.obtainMessage(callbackType, returnObj));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The repost sits outside the try, so an exception on one tick does not end
				// polling.
				handler.postDelayed(this, interval);
			}
		};
	}
}
