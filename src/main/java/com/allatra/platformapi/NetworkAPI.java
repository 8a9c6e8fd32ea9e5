/*
 * Runs network downloads, uploads and cache operations for bridge callers and reports the outcomes
 * asynchronously through a shared Handler. Each public request method parses a JSON request. It
 * then runs either a NetworkAPITask, an AsyncTask whose callback type picks the background fetch
 * or post, or, for images, a NetworkTask with option flags and a listener that forwards to
 * reportResult. Replies carry the caller's resultCallback string and an errorCode, where 0 means
 * success. A failed NetworkAPITask posts NETWORK_ERROR_CALLBACK instead of its own callback type.
 * replaceCachedFile and deleteCachedItem find cache entries by Helper.getHash of the URL.
 */
package com.allatra.platformapi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.allatra.helper.Utils;
import com.allatra.service.Helper;
import com.allatra.service.NetworkTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkAPI {

	private Context mContext = null;
	private Handler mHandler = null;

	public NetworkAPI(Context context, Handler handler) {
		this.mContext = context;
		this.mHandler = handler;
	}

	/**
	 * Builds the same reply shape (url, callback, result, errorCode) as a successful
	 * NetworkAPITask, so image replies can be handled like the others. Only getImage's listener
	 * uses it.
	 */
	private void reportResult(int callbackType, String url,
			String resultCallback, String content, int errorCode) {
		try {
			JSONObject returnJson = new JSONObject();
			returnJson.put("url", url);
			returnJson.put("callback", resultCallback);
			returnJson.put("result", content);
			returnJson.put("errorCode", errorCode);
			mHandler.sendMessage(mHandler.obtainMessage(callbackType,
					returnJson));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	private void executeTask(NetworkAPITask task) {
		// Build.VERSION.SDK is a string, hence Integer.valueOf. From API 11, plain execute() runs
		// AsyncTasks one at a time, so the thread-pool executor lets several GET requests run at
		// once.
		if (Integer.valueOf(Build.VERSION.SDK) >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	public void getJSON(String jsonString) {
		try {
			JSONObject requestJSON = new JSONObject(jsonString);
			String url = requestJSON.optString("url");
			String resultCallback = requestJSON.optString("resultCallback");
			String progressCallback = requestJSON
					.optString("progressCallback");
			boolean skipCached = requestJSON.optBoolean("skipCached");
			// Passing the boolean skipCached selects the GET constructor, which leaves mPostData
			// null.
			NetworkAPITask task = new NetworkAPITask(mContext,
					JavaBridge.NETWORK_GET_JSON_CALLBACK, url, resultCallback,
					progressCallback, skipCached);
			this.executeTask(task);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void getString(String jsonString) {
		try {
			JSONObject requestJSON = new JSONObject(jsonString);
			String url = requestJSON.optString("url");
			String resultCallback = requestJSON.optString("resultCallback");
			String progressCallback = requestJSON
					.optString("progressCallback");
			boolean skipCached = requestJSON.optBoolean("skipCached");

			NetworkAPITask task = new NetworkAPITask(mContext,
					JavaBridge.NETWORK_GET_STRING_CALLBACK, url, resultCallback,
					progressCallback, skipCached);
			this.executeTask(task);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void getFile(String jsonString) {
		try {
			JSONObject requestJSON = new JSONObject(jsonString);
			String url = requestJSON.optString("url");
			String resultCallback = requestJSON.optString("resultCallback");
			String progressCallback = requestJSON
					.optString("progressCallback");
			boolean skipCached = requestJSON.optBoolean("skipCached");

			NetworkAPITask task = new NetworkAPITask(mContext,
					JavaBridge.NETWORK_GET_FILE_CALLBACK, url, resultCallback,
					progressCallback, skipCached);
			this.executeTask(task);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void getImage(String jsonString, Utils.NetworkResultListener listener) {
		try {
			JSONObject requestJSON = new JSONObject(jsonString);
			String url = requestJSON.optString("url");
			boolean skipCached = requestJSON.optBoolean("skipCached");

			// task mode flags
			int options = 0;
			// The options are a bitmask. For example, skipCached false gives FILE_VISIBLE |
			// GET_CACHED_FILE | SUPPRESS_RETRY_DIALOG, and true adds REFRESH_CACHED.
			options |= NetworkTask.FLAG_MAKE_FILE_VISIBLE;
			options |= NetworkTask.FLAG_GET_CACHED_FILE;
			if (skipCached) {
				options |= NetworkTask.FLAG_REFRESH_CACHED;
			}
			options |= NetworkTask.FLAG_SUPPRESS_RETRY_DIALOG;

			NetworkTask task = new NetworkTask(this.mContext, url, options, "", "",
                    listener, 0, null);
			task.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void getImage(String jsonString) {
		try {
			JSONObject requestJSON = new JSONObject(jsonString);
			final String resultCallback = requestJSON.optString("resultCallback");
			final String progressCallback = requestJSON
					.optString("progressCallback");
			final String url = requestJSON.optString("url");

			// On success the loaded result is forwarded with errorCode 0. On error the result is
			// empty and the listener's own error code is passed on, whereas NetworkAPITask reports
			// 1.
			Utils.NetworkResultListener listener = new Utils.NetworkResultListener() {
				public void onProgressChanged(int progress) {

				}

				public void onDataLoaded(Context context, String result) {
					reportResult(JavaBridge.NETWORK_GET_IMAGE_CALLBACK, url,
							resultCallback, result, 0);
				}

				public void onError(int errorCode, long bytesRead) {
					reportResult(JavaBridge.NETWORK_GET_IMAGE_CALLBACK, url,
							resultCallback, "", errorCode);
				}
			};

			// The overload parses the same string again, reading url and skipCached.
			getImage(jsonString, listener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void sendJSON(String jsonString) {
		try {
			JSONObject requestJSON = new JSONObject(jsonString);
			String url = requestJSON.optString("url");
			String jsonToSend = requestJSON.optString("jsonToSend");
			String resultCallback = requestJSON.optString("resultCallback");
			String progressCallback = requestJSON
					.optString("progressCallback");
			// Passing the String jsonToSend selects the post-data constructor, so skipCached is
			// false.
			NetworkAPITask task = new NetworkAPITask(mContext,
					JavaBridge.NETWORK_SEND_JSON_CALLBACK, url, resultCallback,
					progressCallback, jsonToSend);
			// Plain execute() rather than executeTask, so on API 11 and later these posts run one
			// after another on AsyncTask's serial executor.
			task.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void sendMultipartData(String jsonString) {
		try {
			JSONObject requestJSON = new JSONObject(jsonString);
			String url = requestJSON.optString("url");
			String json = requestJSON.optString("json");
			String resultCallback = requestJSON.optString("resultCallback");
			String progressCallback = requestJSON
					.optString("progressCallback");
			
			NetworkAPITask task = new NetworkAPITask(mContext,
					JavaBridge.NETWORK_SEND_MULTIPART_DATA_CALLBACK, url,
					resultCallback, progressCallback, json);

			task.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void replaceCachedFile(String jsonString) {
		try {
			JSONObject requestJSON = new JSONObject(jsonString);
			String url = requestJSON.optString("url");
			String resultCallback = requestJSON.optString("resultCallback");
			String filePath = requestJSON.optString("filePath");
			boolean deleteSource = requestJSON.optBoolean("deleteSource");
			int errorCode = 0;

			// Get hash name
			String hash = Helper.getHash(url);

			// Get the directory for cache file
			final Utils.CacheDirectory cacheDirectory = Utils
					.getAvailableCacheDir(mContext);

			// The destination name is the URL hash, placed in the directory chosen by
			// Utils.getAvailableCacheDir.
			File destination = new File(cacheDirectory.file, hash);
			File file = new File(filePath);

			try {
				FileInputStream inputStream = new FileInputStream(file);
				FileOutputStream outputStream = new FileOutputStream(
						destination);

				int bufferLength = 0;
				byte[] buffer = new byte[1024];
				// read returns -1 at end of stream, so the loop copies 1024-byte chunks until
				// then.
				while ((bufferLength = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, bufferLength);
				}

				inputStream.close();
				outputStream.close();

				// The source is deleted only after the copy and both closes succeed.
				if (deleteSource) {
					file.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure while opening, copying or closing sets errorCode 1; the destination
				// may then be partial or absent.
				errorCode = 1;
			}

			JSONObject returnJson = new JSONObject();
			returnJson.put("callback", resultCallback);
			// The destination path is reported on both success and failure; only errorCode tells
			// them apart.
			returnJson.put("result", destination.getPath());
			returnJson.put("errorCode", errorCode);

			// Posted under NETWORK_GET_FILE_CALLBACK, so the caller gets the same message type as
			// a getFile reply.
			mHandler.sendMessage(mHandler.obtainMessage(
					JavaBridge.NETWORK_GET_FILE_CALLBACK, returnJson));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void clearCache() {
		Utils.clearCacheFolder(mContext.getCacheDir(), false, null);
	}

	public void deleteCachedItem(String jsonString) {
		try {
			JSONObject requestJSON = new JSONObject(jsonString);
			String url = requestJSON.optString("url");

			String hash = Helper.getHash(url);

			// No reply is posted, and the result of delete is ignored.
			File f = Utils.getFileFromCache(mContext, hash).file;
			f.delete();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public void isConnected(final String jsonString) {
		try {
			JSONObject requestJSON = new JSONObject(jsonString);
			String resultCallback = requestJSON.optString("resultCallback");
			// Connectivity is checked synchronously on the calling thread; only the boolean answer
			// is posted.
			boolean bIsConnected = Utils.isConnected(mContext);

			JSONObject returnJson = new JSONObject();
			returnJson.put("callback", resultCallback);
			returnJson.put("result", bIsConnected);
			mHandler.sendMessage(mHandler.obtainMessage(
					JavaBridge.NETWORK_IS_CONNECTED_CALLBACK, returnJson));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * mCallbackType both picks the operation in doInBackground and becomes the message code of the
	 * success reply. mError carries a failure from resultListener to onPostExecute, so exactly one
	 * reply goes out per task.
	 */
	public class NetworkAPITask extends AsyncTask<Void, Void, String> {
		private Context mContext;
		private int mCallbackType;
		private String mUrl;
		private String mResultCallback;
		private String mProgressCallback;
		private boolean mSkipCached;
		private String mPostData;
		
		private boolean mError;

		public NetworkAPITask(Context context, int callbackType, String url,
				String resultCallback, String progressCallback,
				boolean skipCached) {
			this.mContext = context;
			this.mUrl = url;
			this.mResultCallback = resultCallback;
			this.mProgressCallback = progressCallback;
			this.mSkipCached = skipCached;
			this.mCallbackType = callbackType;
			this.mPostData = null;
		}

		public NetworkAPITask(Context context, int callbackType, String url,
				String resultCallback, String progressCallback, String postData) {
			this.mContext = context;
			this.mUrl = url;
			this.mResultCallback = resultCallback;
			this.mProgressCallback = progressCallback;
			this.mSkipCached = false;
			this.mCallbackType = callbackType;
			this.mPostData = postData;
		}

		protected String doInBackground(Void... param) {
			Log.d("Allatra", "NetworkAPITask started");
			String result = "";
			// Reset before the work starts, so only errors raised during this run suppress the
			// success reply.
			mError = false;
			if (mCallbackType == JavaBridge.NETWORK_GET_FILE_CALLBACK
					|| mCallbackType == JavaBridge.NETWORK_GET_IMAGE_CALLBACK) {
				String url = this.mUrl;
				result = Utils.getFileFromURL(this.mContext, url, true,
						resultListener, false);
			} else if (mCallbackType == JavaBridge.NETWORK_GET_JSON_CALLBACK
					|| mCallbackType == JavaBridge.NETWORK_GET_STRING_CALLBACK) {
				// With skipCached the URL is fetched directly. Otherwise Utils.getFileFromURL
				// supplies a file, and its contents are read back with getJSONFromFile. An unknown
				// callback type falls through and returns "".
				if (this.mSkipCached) // Do not use cache
					result = Utils.getDataFromURL(this.mContext,
							this.mUrl, resultListener);
				else {// allow to use cache
					String fileName = Utils.getFileFromURL(
							this.mContext, this.mUrl, false,
							resultListener, false);
					result = Utils.getJSONFromFile(fileName);
				}
			} else if (mCallbackType == JavaBridge.NETWORK_SEND_JSON_CALLBACK) {
				result = Utils.postDataToURL(mContext, mUrl, mPostData,
						resultListener);
			} else if (mCallbackType == JavaBridge.NETWORK_SEND_MULTIPART_DATA_CALLBACK) {
				result = Utils.postMultipartDataToURL(mContext, mUrl,
						mPostData, resultListener);
			}

			return result;
		}

		/**
		 * Handed to every Utils call in doInBackground, so onError fires during the background
		 * work.
		 */
		public Utils.NetworkResultListener resultListener = new Utils.NetworkResultListener() {
			public void onProgressChanged(int progress) {
			};

			public void onError(int errorCode, long bytesRead) {
				try {
					Log.e("Allatra", "NetworkAPITask ERROR url=" + mUrl + " errorCode=" 
							+ errorCode + " bytesRead=" + bytesRead);
					// Setting the flag before posting stops onPostExecute from sending a second,
					// success reply.
					mError = true;
					JSONObject returnJson = new JSONObject();
					returnJson.put("callback", mResultCallback);
					returnJson.put("result", mUrl);
					// Always 1 here; the listener's actual errorCode and bytesRead are only
					// logged. The result field carries the URL, not data.
					returnJson.put("errorCode", 1);
					
					mHandler.sendMessage(mHandler.obtainMessage(
							JavaBridge.NETWORK_ERROR_CALLBACK, returnJson));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};

			// Loaded data comes back as doInBackground's return value and reaches onPostExecute
			// instead.
			public void onDataLoaded(Context context, String result) {
				// do nothing
			};
		};

		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs on the UI thread. An empty result is still reported as success
			// when no error was flagged.
			if (!mError) {
				try {
					JSONObject resultJSON = new JSONObject();
					resultJSON.put("url", mUrl);
					resultJSON.put("callback", mResultCallback);
					resultJSON.put("result", result);
					resultJSON.put("errorCode", 0);
					mHandler.sendMessage(mHandler.obtainMessage(mCallbackType, resultJSON));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
