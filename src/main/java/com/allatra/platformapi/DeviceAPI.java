/*
 * Exposes device operations to a script layer that passes JSON strings in and gets results back as
 * JSON objects posted to the shared Handler under JavaBridge message codes. Setter methods store
 * integer callback ids in fields, and the matching event methods (key press, back, pause, resume,
 * child-browser page events, URI return) read those ids later and post them. A setter must
 * therefore run before its event can report anything. Other methods show dialogs, start intents,
 * attach logs or the cache database to mail, open cached files, download an update, clear cookies
 * and capture screenshots. One ProgressDialog is shared by the spinner and the dialog methods,
 * which hide it first.
 */
package com.allatra.platformapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.allatra.WIGActivity;
import com.allatra.helper.DeviceInfo;
import com.allatra.helper.Localization;
import com.allatra.helper.Utils;
import com.allatra.service.Helper;
import com.allatra.service.NetworkTask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceAPI {
	
	/**
	 * Created lazily by displaySpinner and set back to null by hideSpinner, so a non-null value
	 * means a spinner dialog exists and has not been dismissed.
	 */
	private ProgressDialog mProgressDialog;
	private Handler mHandler;
	private Context mContext;

	/**
	 * Callback ids where 0 means no listener; optInt yields 0 for a missing key, so valid JSON
	 * without the key clears the listener.
	 */
	private int keysCallback = 0;
	private int pauseCallback = 0;
	private int backCallback = 0;
	private int resumeCallback = 0;
	/**
	 * Written by launchUri and read by onUriLaunchFinished; a second launchUri before the first
	 * returns overwrites it, so both answers carry the latest id.
	 */
	private int launchUriCallback = 0;

	/**
	 * Child-browser ids use -1 rather than 0 as "none"; openChildBrowser replaces all three on
	 * each launch, with -1 for any missing key.
	 */
	private int pageLoadedCallback = -1;
	private int pageFailedCallback = -1;
	private int pageCancelledCallback = -1;
	
	/**
	 * Both are kept for the object's lifetime: every result is posted to this handler and every
	 * dialog or activity start uses this context.
	 */
	public DeviceAPI(Context context, Handler handler){
		this.mHandler = handler;
		this.mContext = context;
	}

	/**
	 * Malformed JSON leaves the previous id in place, while valid JSON lacking keysCallback resets
	 * it to 0 and disables onDeviceKeyPressed.
	 */
	public void setDeviceKeysListener(String jsonString){
		try {
			JSONObject params = new JSONObject(jsonString);
			this.keysCallback = params.optInt("keysCallback");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds an ACTION_SEND chooser to one recipient. For "log" the current logcat dump is written
	 * to logCat.txt in the app's external files folder and attached; for "database"
	 * allatraCache.db is copied there and attached; any other contentType sends the mail without
	 * an attachment.
	 */
	public void sendEmail(String contentType, String email){
		try {					 
			 String body = "Please check the attachment file";
			 Intent i = new Intent(android.content.Intent.ACTION_SEND);
			 i.setType("message/rfc822");
			 i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
			 i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Debug log");
			 i.putExtra(android.content.Intent.EXTRA_TEXT, body);
			 
			 if(contentType.equals("log")){
				 // logcat -d dumps the buffer and exits, which is what lets the read loop below
				 // reach end of stream; an IOException in this branch jumps to the outer catch, so
				 // no chooser is shown at all.
				 Process process = Runtime.getRuntime().exec("logcat -d");
				 BufferedReader bufferedReader = new BufferedReader(
				 new InputStreamReader(process.getInputStream()));
				 
				 File dst = new File(mContext.getExternalFilesDir(null),"logCat.txt");
				 OutputStream out = new FileOutputStream(dst);
				 OutputStreamWriter outputStreamWriter = new OutputStreamWriter(out);
				 String line;
				 while ((line = bufferedReader.readLine()) != null) {
					 outputStreamWriter.write(line + "\r\n");
				 }
				 outputStreamWriter.flush();
				 outputStreamWriter.close();
				 out.close();
				 
				 Uri uri = Uri.fromFile(dst);
				 i.putExtra(android.content.Intent.EXTRA_STREAM, uri);
			 }else if(contentType.equals("database")){
				 // A failed database copy is caught here, so the mail still goes out, just without
				 // an attachment.
				 try {
					 File src = mContext.getDatabasePath("allatraCache.db");
					 File dst = new File(mContext.getExternalFilesDir(null),"allatraCache.db");
					 InputStream in = new FileInputStream(src);
					 OutputStream out = new FileOutputStream(dst);

			        // Transfer bytes from in to out
			        byte[] buf = new byte[1024];
			        int len;
					// read returns -1 at end of stream, which the > 0 test also treats as the end.
					while ((len = in.read(buf)) > 0){
					    out.write(buf, 0, len);
					}
					
					in.close();
					out.close();
					
					Uri uri = Uri.fromFile(dst);
					 i.putExtra(android.content.Intent.EXTRA_STREAM, uri);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			 }

			 try {
			     // With no app able to take the chooser intent, a toast is shown instead of
			     // throwing.
			     mContext.startActivity(Intent.createChooser(i, "Send mail..."));
			 } catch (ActivityNotFoundException ex) {
			     Toast.makeText(mContext, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
			 }
			} catch (IOException e) {
			 e.printStackTrace();
			}
			
	}

	public void sendLogEmail(String email){
		sendEmail("log", email);
	}
	
	public void sendDatabaseEmail(String email){
		sendEmail("database", email);
	}
	
	/**
	 * Returns the whole logcat dump as one string, each line followed by "\n\r", or null when the
	 * process cannot be started or read.
	 */
	public String getLogFile(){
		try{
		    Process process = Runtime.getRuntime().exec("logcat -d");
		    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		     
		    StringBuilder log=new StringBuilder();
		    String line = "";
		    while ((line = bufferedReader.readLine()) != null) {
		      log.append(line+ "\n\r");
		    }
		    return log.toString();
		    }catch(IOException e)
		    {
		     e.printStackTrace();
		    }
		
		return null;
	}
	
	/**
	 * Returns true only when the key was posted with the registered id; with no listener or a JSON
	 * error it returns false.
	 */
	public boolean onDeviceKeyPressed(String key){
		if(this.keysCallback != 0){
			try {
				JSONObject returnJson = new JSONObject();
				returnJson.put("keysCallback", this.keysCallback);
				returnJson.put("key", key);
					
				mHandler.sendMessage(mHandler.obtainMessage(
						JavaBridge.DEVICE_SET_DEVICE_KEYS_LISTENER_CALLBACK, returnJson));
				
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	/**
	 * Same contract as onDeviceKeyPressed, but the id travels under the key "callback".
	 */
	public boolean onBack() {
		if (backCallback != 0) {
			try {
				JSONObject returnJson = new JSONObject();
				returnJson.put("callback", this.backCallback);

				mHandler.sendMessage(mHandler.obtainMessage(
						JavaBridge.DEVICE_ON_BACK_LISTENER_CALLBACK, returnJson));

				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return false;
	}
	
	public void setOnPauseListener(String jsonString){
		try {
			JSONObject params = new JSONObject(jsonString);
			this.pauseCallback = params.optInt("pauseCallback");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads "callback", not "backCallback", unlike the other listener setters.
	 */
	public void setOnBackListener(String jsonString) {
		try {
			JSONObject params = new JSONObject(jsonString);
			this.backCallback = params.optInt("callback");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the pause id only when one is registered; nothing is returned to the caller.
	 */
	public void onActivityPaused(){
		if(this.pauseCallback != 0){
			try {
				JSONObject returnJson = new JSONObject();
				returnJson.put("pauseCallback", this.pauseCallback);
					
				mHandler.sendMessage(mHandler.obtainMessage(
						JavaBridge.DEVICE_SET_ON_PAUSE_LISTENER_CALLBACK, returnJson));

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setOnResumeListener(String jsonString){
		try {
			JSONObject params = new JSONObject(jsonString);
			this.resumeCallback = params.optInt("resumeCallback");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void onActivityResumed(){
		if(this.resumeCallback != 0){
			try {
				JSONObject returnJson = new JSONObject();
				returnJson.put("resumeCallback", this.resumeCallback);
					
				mHandler.sendMessage(mHandler.obtainMessage(
						JavaBridge.DEVICE_SET_ON_RESUME_LISTENER_CALLBACK, returnJson));

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Answers through the handler rather than a return value: resultCallback (0 if missing) is
	 * posted with a flag that is true only when Utils reports ORIENTATION_LANDSCAPE.
	 */
	public void isLandscape(String jsonString){
		try {
			JSONObject params = new JSONObject(jsonString);
			int resultCallback = params.optInt("resultCallback");
			
			boolean landscape = Utils.getOrientation(mContext) == Utils.ORIENTATION_LANDSCAPE;
			
			JSONObject returnObject = new JSONObject();
			returnObject.put("callback", resultCallback);
			returnObject.put("landscape", landscape);

			mHandler.sendMessage(mHandler.obtainMessage(
					JavaBridge.DEVICE_IS_LANDSCAPE_CALLBACK, returnObject));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A second call while the dialog is showing only updates title and message. The dialog is
	 * never cancellable by back press or outside touch, so the optional cancel button or
	 * hideSpinner are the only ways to close it.
	 */
	public void displaySpinner(String jsonString){
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			String title = jsonObject.optString("title");
			String message = jsonObject.optString("message");
			boolean isCancellable = jsonObject.optBoolean("isCancellable", false);
			String cancelText = jsonObject.optString("cancelText");
			// Read as a string, so this id is posted as text rather than the int used elsewhere; a
			// missing key gives an empty string.
			final String cancelCallback = jsonObject.optString("cancelCallback");
			
			
			if(mProgressDialog == null){
				mProgressDialog = new ProgressDialog(mContext);
			}
			
			if(isCancellable){
				mProgressDialog.setButton(cancelText, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						JSONObject returnJson;
						try {
							returnJson = new JSONObject();
							returnJson.put("callback", cancelCallback);
								
							// After posting, hideSpinner drops the dialog, so the next
							// displaySpinner builds a fresh one without this button.
							mHandler.sendMessage(mHandler.obtainMessage(
									JavaBridge.DEVICE_DISPLAY_SPINNER_CANCEL_CALLBACK, returnJson));
							
							//proactive close
							hideSpinner();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
			
			mProgressDialog.setTitle(title);
			mProgressDialog.setMessage(message);
			mProgressDialog.setCancelable(false);

			// The guard avoids calling show on a dialog that is already visible when the call only
			// refreshes its text.
			if(!mProgressDialog.isShowing()){
				mProgressDialog.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Does nothing when no dialog exists; nulling the field makes displaySpinner create a new
	 * dialog, which also discards any cancel button set before.
	 */
	public void hideSpinner(){
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	public void displayMessageBox(String jsonString){
		try {					 
			// Any spinner is dismissed before the message box appears.
			hideSpinner();
			JSONObject jsonObject = new JSONObject(jsonString);
			String title = jsonObject.optString("title");
			String message = jsonObject.optString("message");
			final int resultCallback = jsonObject.optInt("resultCallback");
				
			AlertDialog.Builder bld = new AlertDialog.Builder(mContext);
			bld.setTitle(title);
			bld.setMessage(message);
			// Only this button posts resultCallback (0 if missing); closing the dialog any other
			// way posts nothing.
			bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	JSONObject returnJson;
					try {
						returnJson = new JSONObject();
						returnJson.put("callback", resultCallback);
							
						mHandler.sendMessage(mHandler.obtainMessage(
								JavaBridge.DEVICE_DISPLAY_MESSAGE_BOX_CALLBACK, returnJson));
					} catch (JSONException e) {
						
						e.printStackTrace();
					}
		        }
		    });
		    bld.create().show();
		 } catch (JSONException e) {
			 e.printStackTrace();
		 } catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Button 1 becomes the negative button and is always added, even with an empty name; buttons 2
	 * and 3 map to neutral and positive and are added only with non-empty names. All three post
	 * the same message code, so the script side tells them apart by callback id.
	 */
	public void displayConfirmationBox(String jsonString){
		try {
			hideSpinner();
			JSONObject jsonObject = new JSONObject(jsonString);
			String title = jsonObject.optString("title");
			String message = jsonObject.optString("message");
			String button1_name = jsonObject.optString("button1_name");
			final int button1_callback = jsonObject.optInt("button1_callback");
			String button2_name = jsonObject.optString("button2_name");
			final int button2_callback = jsonObject.optInt("button2_callback");
			String button3_name = jsonObject.optString("button3_name");
			final int button3_callback = jsonObject.optInt("button3_callback");
				
			AlertDialog.Builder bld = new AlertDialog.Builder(mContext);
			bld.setTitle(title);
			bld.setMessage(message);

			bld.setNegativeButton(button1_name, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	try {
		        		JSONObject returnJson = new JSONObject();
			        	returnJson.put("callback", button1_callback);
			        	
			        	mHandler.sendMessage(mHandler.obtainMessage(
								JavaBridge.DEVICE_DISPLAY_CONFIRMATION_BOX_CALLBACK, returnJson));
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        }
		    });
			
			// optString returns an empty string for a missing key, which this test treats as no
			// button.
			if(!button2_name.equals("")){
				bld.setNeutralButton(button2_name, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	try {
			        		JSONObject returnJson = new JSONObject();
				        	returnJson.put("callback", button2_callback);
				        	
				        	mHandler.sendMessage(mHandler.obtainMessage(
									JavaBridge.DEVICE_DISPLAY_CONFIRMATION_BOX_CALLBACK, returnJson));
						} catch (JSONException e) {
							e.printStackTrace();
						}
			        }
			    });
			}	

			if(!button3_name.equals("")){
				bld.setPositiveButton(button3_name, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	try {
			        		JSONObject returnJson = new JSONObject();
				        	returnJson.put("callback", button3_callback);
				        	
				        	mHandler.sendMessage(mHandler.obtainMessage(
									JavaBridge.DEVICE_DISPLAY_CONFIRMATION_BOX_CALLBACK, returnJson));
						} catch (JSONException e) {
							e.printStackTrace();
						}
			        }
			    });
			}
			
		    bld.create().show();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Hands the url to whichever app handles ACTION_VIEW; a missing url key throws JSONException,
	 * which is caught, and nothing is launched.
	 */
	public void startBrowser(String jsonString){
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			String url = jsonObject.getString("url");
			
		    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		    mContext.startActivity(browserIntent);
		} catch (JSONException e) {
			e.printStackTrace();
		}    
	}
	
	/**
	 * Finds the cached copy by the hash of its url, renames it inside its own folder to fileName
	 * and opens it with a MIME type chosen by type: "excel" and "pdf" get their types, anything
	 * else text/html. Example: a cached file .../cache/x with fileName report.pdf becomes
	 * .../cache/report.pdf.
	 */
	public void openCachedFile(String jsonString){
		try{
			JSONObject jsonObject = new JSONObject(jsonString);
			String url = jsonObject.getString("url");
			String fileName = jsonObject.getString("fileName");
			String fileType = jsonObject.getString("type");
			
	        String encodedKey = Helper.getHash(url);
	        Utils.CachedFile dataFile = Utils.getFileFromCache(mContext, encodedKey);
	        String absolutePath = dataFile.file.getAbsolutePath();
	        // Cuts at the last separator, keeping only the folder that holds the cached file.
	        String filePath = absolutePath.substring(0,absolutePath.lastIndexOf(File.separator));
	        String mimeType = "text/html";
	        
	        if (fileType.equals("excel")) {
	            mimeType = "application/vnd.ms-excel";
	        } 
	        else if (fileType.equals("pdf")) {
	            mimeType = "application/pdf";
	        }
	        
	        //Rename to the requested file name
	        File file = new File(filePath + File.separator + fileName);
			
	        // The containment check rejects names such as ../x that would move the file out of its
	        // folder; it runs before the rename, and a failed rename opens nothing. After
	        // renaming, the cache entry no longer exists under its old name.
	        if(isInsideFolder(new File(filePath), file) && dataFile.file.renameTo(file)){
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), mimeType);
				mContext.startActivity(intent);
	        }
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Compares canonical paths, which resolve .. and symbolic links, and appends a separator to
	 * the base so a sibling like /a/bc is not inside /a/b. Example: folder /a/b, file /a/b/../c
	 * resolves to /a/c, which lacks the prefix /a/b/, so false. An IOException counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Adds the id to the caller's page data object itself and posts it; -1 means the last
	 * openChildBrowser had no loadCallback. JSON errors are dropped silently.
	 */
	public void onChildBrowserPageLoaded(JSONObject json){
		if(pageLoadedCallback != -1){
			try {
				json.put("callback", pageLoadedCallback);

				mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.DEVICE_BROWSER_PAGE_LOADED_CALLBACK, json));
			} catch (JSONException e) {
				
			}
		}
	}

	/**
	 * Same as onChildBrowserPageLoaded, using the failCallback id.
	 */
	public void onChildBrowserPageFailed(JSONObject json){
		if(pageFailedCallback != -1){
			try {
				json.put("callback", pageFailedCallback);

				mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.DEVICE_BROWSER_PAGE_FAILED_CALLBACK, json));
			} catch (JSONException e) {
				
			}
		}
	}
	
	/**
	 * No page data exists here, so a new object carries just the id.
	 */
	public void onChildBrowserPageCancelled(){
		if(pageCancelledCallback != -1){
			try {
				JSONObject json = new JSONObject();
				json.put("callback", pageCancelledCallback);

				mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.DEVICE_BROWSER_PAGE_CANCELLED_CALLBACK, json));
			} catch (JSONException e) {
				
			}
		}
	}
	
	/**
	 * Null input is ignored. A missing url throws before the three ids are touched, so the
	 * previous ids remain; otherwise they are replaced, so only the most recently opened child
	 * browser is reported.
	 */
	public void openChildBrowser(String jsonString){
		if(jsonString != null){
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				String url = jsonObject.getString("url");
				
				pageLoadedCallback = jsonObject.optInt("loadCallback", -1);
				pageFailedCallback = jsonObject.optInt("failCallback", -1);
				pageCancelledCallback = jsonObject.optInt("cancelCallback", -1);
				
			    Intent intent = new Intent(mContext, WIGActivity.class);
			    intent.putExtra("Focusable", true);
			    intent.putExtra("inheritParentJavaBridge", true);
			    intent.putExtra("PlayURL", url);
			    mContext.startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}    
		}
	}

	public void closeChildBrowser(){
		// Finishes only the instance WIGActivity reports as last, and nothing when there is none.
		WIGActivity instance = WIGActivity.getLastInstance();
		if(instance != null){
			instance.finish();
		}
	}

	public void exitApplication(String jsonString){
		exitApp(mContext, jsonString);
	}
	
	/**
	 * Finishes without setting a result string.
	 */
	public static void exitApp(final Context context) {
		exitApp(context, null);
	}
	
	/**
	 * The context must be an Activity, or the cast throws ClassCastException. A WIGActivity gets
	 * cleanup() first. A non-empty jsonString is returned to the starting activity as the
	 * userResult extra with RESULT_OK; null or empty leaves the result unset.
	 */
	public static void exitApp(final Context context, String jsonString) {
		Activity activity = (Activity) context;
		
		if(activity instanceof WIGActivity){
			WIGActivity wigActivity = (WIGActivity) activity;
			wigActivity.cleanup();
		}
		
		if(jsonString != null && !jsonString.equals("")){
			Intent intent = new Intent();
			intent.putExtra("userResult", jsonString);
			activity.setResult(Activity.RESULT_OK, intent);
		}
		 
		activity.finish();
	}
	
	/**
	 * The callback is echoed back as a string; a missing callback key throws, and because the
	 * exception is swallowed nothing is posted.
	 */
	public void getDeviceInfo(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONObject jsonToReturn = new JSONObject();
			jsonToReturn.put("callback", jsonObject.getString("callback"));
			jsonToReturn.put("result", DeviceInfo.getFullDeviceInfo(mContext));
			
			mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.DEVICE_GET_DEVICE_INFO_CALLBACK, jsonToReturn));
		} catch (JSONException e) {}
		
	}
	
	/**
	 * Same contract as getDeviceInfo, with the device id info as result.
	 */
	public void getDeviceId(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONObject jsonToReturn = new JSONObject();
			jsonToReturn.put("callback", jsonObject.getString("callback"));
			jsonToReturn.put("result", DeviceInfo.getDeviceIdInfo(mContext));
			
			mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.DEVICE_GET_DEVICE_ID_CALLBACK, jsonToReturn));
		} catch (JSONException e) {}
		
	}
	
	/**
	 * Install an update of the application. If the url does not point to an apk, it is opened as an uri instead
	 * @param json - string, JSON with the "url" of the update and its "fileSize"
	 */
	public void installApplicationUpdate(String json){
		Utils.NetworkResultListener resultListener = new Utils.NetworkResultListener() {

			@Override
			public void onProgressChanged(int progress) {
			}

			// data is used as the path of the downloaded file, which is renamed to new_version.apk
			// in the same folder and passed to Utils.clearCache before the installer intent is
			// sent.
			@Override
			public void onDataLoaded(Context context, String data) {
				File apkfile = new File(data);
				
				File newName = new File(apkfile.getParentFile(),"new_version.apk");
				apkfile.renameTo(newName);
				Utils.clearCache(mContext, true, newName);
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.fromFile(newName);
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
				// NEW_TASK lets the installer start even when mContext is not an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}

			@Override
			public void onError(int errorCode, long contentLength) {
				// Shows the localized ErrorUpdate text; the error code and length are not used.
				AlertDialog.Builder tDialog = new AlertDialog.Builder(mContext);
		    	tDialog.setMessage(Localization.getLocalizedText(mContext, "ErrorUpdate"));
		    	tDialog.show();
			}			
		};
		
		try {
			JSONObject jsonObject = new JSONObject(json);
			String url = jsonObject.optString("url");
			
			// Only urls ending in .apk are downloaded; anything else, including an empty or
			// missing url, goes to launchUriActivity.
			if(url.endsWith(".apk")){
				// fileSize defaults to 0 when absent and is passed to NetworkTask with the flags.
				int fileSize = jsonObject.optInt("fileSize");
				if(url.length() > 0){
					NetworkTask downloadTask = new NetworkTask(
							mContext,
							url, 
							NetworkTask.FLAG_DISPLAY_PROGRESS | NetworkTask.FLAG_GET_CACHED_FILE | NetworkTask.FLAG_MAKE_FILE_VISIBLE | NetworkTask.FLAG_DISPLAY_PROGRESS_BAR, 
							Localization.getLocalizedText(mContext, "PleaseWait"), 
							Localization.getLocalizedText(mContext, "LoadingUpdate"), 
							resultListener, 
							fileSize,
							null);
					// The outcome arrives through resultListener above, not through this call.
					downloadTask.execute();
				}
			}else{
				//Not an apk, try to open it as an uri
				launchUriActivity(url);
			}
		} catch (JSONException e) { }
	}
	
	public String getGUID(){
		// Returns a random UUID in its 36-character string form.
		return UUID.randomUUID().toString();
	}
	
	/**
	 * For each name=value pair stored for the domain, sets name= with an empty value. Example:
	 * "a=1; b=2" leads to setCookie(domain, "a=") and setCookie(domain, "b="). createInstance must
	 * precede CookieSyncManager.getInstance, and sync pushes the changes to storage.
	 */
	public void clearCookie(String domain) {
		CookieSyncManager.createInstance(mContext);
		CookieManager cookieManager = CookieManager.getInstance();
		String cookiestring = cookieManager.getCookie(domain);
		if (cookiestring != null && !cookiestring.equals("")) {
			String[] cookies = cookiestring.split(";");
			if (cookies.length > 0) {
				for (int i = 0; i < cookies.length; i++) {
					String[] cookieparts = cookies[i].split("=");
					cookieManager.setCookie(domain, cookieparts[0].trim() + "=");
				}
				CookieSyncManager.getInstance().sync();
			}
		}
	}
	
	public void getScreenshot(View view, String jsonString){
		try {
			JSONObject json = new JSONObject(jsonString);
			// Called only to require the callback key: without it the exception skips the capture
			// and nothing is posted.
			json.getString("callback");
			
			view.setDrawingCacheEnabled(true);
			// The cache is copied into a separate bitmap so the copy stays valid after caching is
			// switched off on the next line.
			Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache());        
			view.setDrawingCacheEnabled(false);
			
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value has no effect; the bytes are Base64-encoded
			// without line breaks.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
			String data = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
			
			// The data is added to the request object, so the callback and any other fields the
			// caller sent are echoed back.
			json.put("data", data);
			mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.DEVICE_GET_SCREENSHOT_CALLBACK, json));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/// Start the Intent associated with the data String
	private boolean launchUriActivity(String szUri)
	{
		// Returns false only when parsing or starting the activity throws, for example when no app
		// handles the uri; true means the intent was started, not that the target finished.
		boolean res = true;
		
		try
		{
			Uri uri = Uri.parse(szUri);
	
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			
			mContext.startActivity(intent);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			res = false;
		}
		
		return res;
	}
	
	//API function
	public void launchUri(String jsonString){
		try
		{
			JSONObject json = new JSONObject(jsonString);
			
			// Stored before the launch because onUriLaunchFinished reads it, either at once on
			// failure or when the target app returns.
			launchUriCallback = json.getInt("callback");
			String szUri = json.getString("uri");
			
			Log.d("DeviceAPI", "launchUri: " + szUri);
			
			if(!launchUriActivity(szUri))
			{
				// If we fail at launching the intent, answer immediately
				onUriLaunchFinished(null);
			}
			// otherwise, we need to wait for the application bound to the szUri to come back to us
			// look for onUriLaunchFinished down below
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Maps the returned uri's host: line_confirm gives errorCode 0, line_cancel or a null uri
	 * gives 1, and any other host leaves errorCode out, so result is an empty object.
	 */
	public void onUriLaunchFinished(Uri uri)
	{
		try
		{
			JSONObject jsonObject = new JSONObject();
			
			if(uri != null)
			{
				if("line_confirm".equals(uri.getHost()))
				{
					jsonObject.put("errorCode", 0);
				}
				else if("line_cancel".equals(uri.getHost()))
				{
					jsonObject.put("errorCode", 1);
				}
			}
			else
			{
				jsonObject.put("errorCode", 1);
			}
			
			// jsonObject is the API options return value
			// the rest is for the callback we need to trigger on the SDK side 
			JSONObject jsonToReturn = new JSONObject();
			// The id is whatever the last launchUri stored, or 0 if launchUri has never run.
			jsonToReturn.put("callback", this.launchUriCallback);
			jsonToReturn.put("result", jsonObject); // result contains the API return data
			
			mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.DEVICE_LAUNCH_URI_CALLBACK, jsonToReturn));
		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
		}
	}
}
