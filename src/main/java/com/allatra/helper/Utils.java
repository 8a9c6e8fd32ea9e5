/*
 * Static helpers used across the app. They cover reading the user id and resolving the UI language
 * from default shared preferences, fetching URLs over HTTP(S) into a string or a cached file,
 * reading files and streams into strings, choosing and clearing cache directories, and reading
 * package and display information. Most network methods rewrite the URL with Mvo.toMVO and report
 * start, progress, bytes and errors to NetworkQualityMonitor. They arm a
 * CheckNetworkOperationTimeoutTask around the connect and each read. They finish by calling an
 * optional NetworkResultListener with progress in kilobytes and then either the result or an error
 * code. Each network method blocks its calling thread until the response has been read.
 */
package com.allatra.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.feeds.ContentHandlerUtils;
import com.allatra.R;
import com.allatra.net.NetworkQualityMonitor;
import com.allatra.platformapi.DatabaseAPI;
import com.allatra.service.Helper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    public static final int ERROR_MEDIA_INIT_PLAYBACK = 100;
    public static final int ERROR_MEDIA_PLAY = 101;
    /**
     * Error codes handed to NetworkResultListener.onError. The methods in this class only produce
     * NETWORK_ERROR_UNKNOWN and NETWORK_ERROR_TIMEOUT.
     */
    public final static int NETWORK_ERROR_UNKNOWN = 1;
    public final static int NETWORK_ERROR_DATA_CORRUPT = 2;
    public final static int NETWORK_ERROR_TIMEOUT = 3;
    public final static int NETWORK_ERROR_NO_CONNECTION = 4;
    public final static int NO_ERROR = 0;
    /**
     * Values returned by getOrientation. They are not final, so any code can reassign them.
     */
    public static int ORIENTATION_PORTRAIT = 0;
    public static int ORIENTATION_LANDSCAPE = 1;
    /**
     * Fallback locale from getAvailableLang whenever the requested locale has no match.
     */
    final static String DEFAULT_LANGUAGE = "en_US";

    /**
     * Returns null for a null context, and an empty string when no id has been stored yet.
     */
    public static String getUserId(Context context) {
        return context == null ? null :
                PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.userid_key), "");
    }

    /**
     * Returns the locale string to use for the UI and may write preferences as a side effect. The
     * stored language is recomputed from the system locale when it is missing or the system locale
     * differs from the cached one. Otherwise the manually chosen language is kept if the
     * use-app-language flag is set. If the flag is not set, the language is recomputed and written
     * back only when it changed.
     */
    public static String getUserLanguage(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        String key_use_app_language = context.getString(R.string.use_app_language_settings);
        String key_user_language = context.getString(R.string.user_language_key);
        String key_user_language_list = context.getString(R.string.user_language_list);
        String key_initial_system_language = context.getString(R.string.initial_system_language);

        String current_system_language = Locale.getDefault().toString();
        String language_list = sp.getString(key_user_language_list, "");
        String initial_system_language = sp.getString(key_initial_system_language, "");

        String current_app_language;

        // If key_user_language is absent OR system language was changed
        if (!sp.contains(key_user_language) || !current_system_language.equalsIgnoreCase(initial_system_language)) {
            // Cache initial system language and set user language to the available one matching the current system language
            SharedPreferences.Editor editor = sp.edit();

            // Maps the system locale onto a supported one. For example, a system locale of fr_FR
            // that is missing from both the stored and built-in lists yields en_US.
            current_app_language = getAvailableLang(current_system_language, language_list);
            editor.putString(key_user_language, current_app_language);
            editor.putString(key_initial_system_language, current_system_language);
            // Clearing the flag means a system language change overrides any earlier manual
            // choice.
            editor.putBoolean(key_use_app_language, false);

            // commit() writes synchronously, so the new values are on disk before the method
            // returns.
            editor.commit();
        } else {
            // Reached only when a language is already stored and the system locale matches the
            // cached one.
            boolean use_app_language = sp.getBoolean(key_use_app_language, false);

            if (use_app_language) {
                // The key is known to exist in this branch, so the current_system_language default
                // is not used.
                current_app_language = sp.getString(key_user_language, current_system_language);
            } else {
                // Recomputed each time because the stored language list may have changed since the
                // last call.
                current_app_language = getAvailableLang(current_system_language, language_list);
                String language_in_cache = sp.getString(key_user_language, "");
                // Writing only on a change avoids a synchronous commit on every call.
                if (!language_in_cache.equals(current_app_language)) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString(key_user_language, current_app_language);
                    editor.commit();
                }
            }
        }
        return current_app_language;
    }

    /**
     * The input is normalised from in_ID to id_ID, the legacy Java code for Indonesian. Matching
     * is case-insensitive, and the normalised input string is returned rather than the list entry.
     * For example, "ZH_cn" matching a list entry "zh_CN" returns "ZH_cn". If the stored JSON
     * parses but has no match, the result is DEFAULT_LANGUAGE and the built-in list is not
     * consulted.
     */
    private static String getAvailableLang(String lang, String languages) {
        String langToApply;
        lang = lang.replace("in_ID", "id_ID");

        boolean langListOutdated = false;
        if (!TextUtils.isEmpty(languages)) {
            try {
                // Expects an array of objects, each with a string "locale". A missing key or
                // malformed entry throws JSONException, which sends the whole lookup to the
                // built-in list.
                JSONArray array = new JSONArray(languages);
                langToApply = DEFAULT_LANGUAGE;

                for (int i = 0; i < array.length(); i++) {
                    JSONObject langItem = array.getJSONObject(i);
                    String locale = langItem.getString("locale").replace("in_ID", "id_ID");
                    if (locale.equalsIgnoreCase(lang)) {
                        langToApply = lang;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                langListOutdated = true;
                langToApply = DEFAULT_LANGUAGE;
            }
        } else {
            langListOutdated = true;
            langToApply = DEFAULT_LANGUAGE;
        }

        if (langListOutdated) {
            // Used only when the stored list is empty or could not be parsed.
            String langList[] = {"zh_CN", "zh_TW", "en_US", "id_ID", "ms_MY", "th_TH", "vi_VN", "ja_JP", "ko_KR", "ar_SA"};
            langToApply = DEFAULT_LANGUAGE;

            for (String locale : langList) {
                if (locale.equalsIgnoreCase(lang)) {
                    langToApply = lang;
                    break;
                }
            }
        }
        return langToApply;
    }

    /**
     * Returns false for a null context, a missing service, no active network, or any exception.
     * Returns true while a connection is still being set up.
     */
    public static boolean isConnected(Context context) {
        boolean bConnected = false;

        try {
            if (context != null) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                    if (networkInfo != null) {
                        bConnected = networkInfo.isConnectedOrConnecting();
                    }
                }
            }
        } catch (Exception e) {
        }

        return bConnected;
    }

    /**
     * Downloads the URL into a cache file named by the hash of the rewritten URL and returns that
     * file's absolute path, or an empty string on error. An existing cached copy is reused unless
     * forceRefresh is set. The body is first written to a temporary file and only renamed into
     * place once at least one byte was received, so a failed download does not replace the cache
     * entry.
     */
    public static String getFileFromURL(Context context, String szURL, boolean makeItVisible, NetworkResultListener netListener, boolean forceRefresh) {
        Log.v("Allatra", "getFileFromURL: " + szURL);
        szURL = Mvo.toMVO(szURL);

        boolean error = false;
        int errorType = NETWORK_ERROR_UNKNOWN;

        // The hash is taken after the Mvo.toMVO rewrite, so the cache key follows the URL actually
        // requested.
        String hash = Helper.getHash(szURL);

        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        FileOutputStream out = null;
        String filePath = "";
        Utils.CheckNetworkOperationTimeoutTask timeoutCheckTask = null;

        File tmpFile = null;
        // getFileFromCache always returns a non-null file: an external hit if one exists,
        // otherwise the internal cache path.
        Utils.CachedFile cachedFile = Utils.getFileFromCache(context, hash);

        long fileSize = 0;
        long networkOperationHandle = 0;
        try {
            // The download runs when a refresh is forced or no cached file exists. Otherwise the
            // method only returns the cached path.
            if (forceRefresh || cachedFile.file == null || !cachedFile.file.exists()) {

                networkOperationHandle = NetworkQualityMonitor.getInstance(context).reportNetworkOperationStart(
                        "getFileFromURL|" + szURL);
                URL url;

                url = new URL(szURL);
                urlConnection = (HttpURLConnection) url.openConnection();

                // 90 seconds timeout
                urlConnection.setConnectTimeout(90 * 1000);
                urlConnection.setReadTimeout(90 * 1000);

                // The task is armed with the same 90 s window as the connect timeout. It is
                // stopped right after connect() returns.
                timeoutCheckTask = new Utils.CheckNetworkOperationTimeoutTask(urlConnection);
                timeoutCheckTask.start(90 * 1000);

                urlConnection.connect();

                timeoutCheckTask.stop();

                NetworkQualityMonitor.getInstance(context).reportNetworkOperationProgress(
                        networkOperationHandle, "connected");

                // The target path comes from the currently available cache directory, which can
                // differ from the directory where getFileFromCache looked.
                CacheDirectory cacheDir = getAvailableCacheDir(context);
                cachedFile.file = new File(cacheDir.file, hash);

                // The temporary file goes to the cache directory unless the cache is internal and
                // makeItVisible is true. Only that one case writes through openFileOutput into the
                // app's files directory.
                boolean saveExternally = false;
                if (cacheDir.isExternal) {
                    saveExternally = true;
                } else if (!makeItVisible) {
                    saveExternally = true;
                }

                String tmpName = hash + ".tmp";

                // createTempFile gives a unique name prefixed with the hash, while the
                // openFileOutput path always uses hash.tmp.
                out = saveExternally ? new FileOutputStream(tmpFile = File.createTempFile(hash, "", cacheDir.file)) :
                        context.openFileOutput(tmpName, Context.MODE_WORLD_READABLE);
                // The wrapped stream hands back the body already uncompressed, so the byte counts
                // below refer to the uncompressed data.
                inputStream = ContentHandlerUtils.getUncompressedInputStream(urlConnection);

                byte[] buffer = new byte[1024];
                int bufferLength = 0;

                // A fresh 60 s window covers each read. It is stopped after a chunk arrives and
                // re-armed before the next read.
                timeoutCheckTask.start(60 * 1000);
                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    // fileSize is still zero only before the first chunk, so this progress event
                    // is reported once.
                    if (fileSize == 0) {
                        NetworkQualityMonitor.getInstance(context).reportNetworkOperationProgress(
                                networkOperationHandle, "first data chunk received");
                    }

                    timeoutCheckTask.stop();
                    out.write(buffer, 0, bufferLength);
                    fileSize += bufferLength;
                    //this is where you would do something to report the prgress, like this maybe
                    if (netListener != null) {
                        // Progress is in whole kilobytes. For example, after 2560 bytes the
                        // listener gets 2.
                        netListener.onProgressChanged((int) fileSize / 1024);
                    }
                    timeoutCheckTask.start(60 * 1000);
                }
                timeoutCheckTask.stop();
                out.close();
                // Clearing the reference keeps the finally block from closing the stream a second
                // time.
                out = null;

                if (!saveExternally) {
                    // For the openFileOutput case the temporary file's path is resolved only now,
                    // from its name in the files directory.
                    tmpFile = context.getFileStreamPath(tmpName);
                }

                // An empty body counts as an error, so an empty file never reaches the cache path.
                if (fileSize == 0 || tmpFile.length() == 0) {
                    error = true;
                    Log.e("Allatra", "Zero-length file received");
                }
                // renameTo moves the temporary file onto the cache path. If the rename fails, the
                // download is treated as an error and the path stays empty.
                if (error || !tmpFile.renameTo(cachedFile.file.getAbsoluteFile())) {
                    error = true;
                } else {
                    filePath = cachedFile.file.getAbsolutePath();
                }

                // Bytes and the end of the operation are reported only when the download loop
                // finishes without an exception.
                NetworkQualityMonitor.getInstance(context).reportBytesTransmitted(networkOperationHandle, fileSize);
                NetworkQualityMonitor.getInstance(context).reportNetworkOperationEnd(networkOperationHandle);

            } else {
                // A cache hit touches neither the network nor the monitor, but the listener still
                // receives onDataLoaded with this path.
                filePath = cachedFile.file.getAbsolutePath();
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            error = true;
            errorType = NETWORK_ERROR_TIMEOUT;
        } catch (Exception e) {
            e.printStackTrace();
            error = true;
        } finally {
            if (timeoutCheckTask != null) {
                timeoutCheckTask.stop();
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Removes the temporary file if it was not renamed into the cache
            if (tmpFile != null) {
                tmpFile.delete();
            }

            if (error) {
                // A cache hit cannot reach here with error set, because no download was attempted.
                NetworkQualityMonitor.getInstance(context).reportNetworkError(networkOperationHandle);
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // The listener runs after every stream and connection has been closed. On error, fileSize
        // is the number of bytes received before the failure.
        if (netListener != null) {
            if (!error) {
                netListener.onDataLoaded(context, filePath);
            } else {
                netListener.onError(errorType, fileSize);
            }
        }

        return filePath;
    }

    /**
     * Plain request with no body, handled entirely by processDataURL.
     */
    public static String getDataFromURL(Context context, String szURL, NetworkResultListener netListener) {
        return processDataURL(context, szURL, null, netListener);
    }

    /**
     * postRequest is written as-is with a form-urlencoded content type, so the caller must encode
     * it.
     */
    public static String postDataToURL(Context context, String szURL, String postRequest, NetworkResultListener netListener) {
        return processDataURL(context, szURL, postRequest, netListener);
    }

    /**
     * postRequest is JSON with "boundary" and a "parts" array whose entries have "name", "value"
     * and optional "encoding", "filename" and "contentType". The whole multipart body is built in
     * memory and written in one go. Unlike processDataURL, this method does not report to
     * NetworkQualityMonitor and arms no timeout task. It returns the response body, or an empty
     * string on error.
     */
    public static String postMultipartDataToURL(Context context, String szURL, String postRequest, NetworkResultListener netListener) {

        Log.v("Allatra", "postMultipartDataToURL: " + szURL);
        szURL = Mvo.toMVO(szURL);

        String responseStr = "";
        URL url;

        boolean error = false;
        int errorType = NETWORK_ERROR_UNKNOWN;
        long fileSize = 0;


        try {
            url = new URL(szURL);
            URLConnection conn = url.openConnection();

            // HTTPS connections get a new TLS context. Its init(null, null, ...) call uses the
            // default key and trust managers.
            if (szURL.startsWith("https://")) {
                javax.net.ssl.SSLContext ctx = javax.net.ssl.SSLContext.getInstance("TLS");
                ctx.init(null, null, new java.security.SecureRandom());
                ((javax.net.ssl.HttpsURLConnection) conn).setSSLSocketFactory(ctx.getSocketFactory());
            }

            // With a null postRequest no body is sent and the connection keeps its default request
            // method.
            if (postRequest != null) {
                JSONObject json = new JSONObject(postRequest);
                String boundary = json.optString("boundary");

                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                ((HttpURLConnection) conn).setRequestMethod("POST");

                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                JSONArray parts = json.optJSONArray("parts");
                for (int idx = 0; idx < parts.length(); idx++) {
                    JSONObject part = (JSONObject) parts.get(idx);
                    String name = part.getString("name");
                    String value = part.getString("value");
                    String encoding = part.optString("encoding");
                    String filename = part.optString("filename");
                    String contentType = part.optString("contentType");

                    // Each part begins with its delimiter. For example, boundary B and name "img"
                    // give --B, CRLF, then Content-Disposition: form-data; name="img".
                    StringBuffer res = new StringBuffer("--").append(boundary).append("\r\n");
                    res.append("Content-Disposition: form-data; name=\"").append(name).append("\"");

                    //encoding == "base64"
                    if (encoding.equals("base64")) {
                        // Parts marked base64 are decoded and sent as file parts with a filename
                        // and a content type. The content type defaults to
                        // application/octet-stream when it is empty.
                        byte[] data = Base64.decode(value, Base64.DEFAULT);
                        if (contentType == null || contentType.length() == 0) {
                            contentType = "application/octet-stream";
                        }
                        res.append("; filename=\"").append(filename).append("\"\r\n").
                                append("Content-Type: ").append(contentType).append("\r\n\r\n");
                        // Header bytes here use the platform default charset, while text parts
                        // below are encoded as UTF-8.
                        bos.write(res.toString().getBytes());
                        bos.write(data);
                    } else {
                        res.append("\r\n\r\n").append(value);
                        bos.write(res.toString().getBytes("UTF-8"));
                    }
                    // A CRLF ends each part body before the next delimiter.
                    bos.write("\r\n".getBytes());
                }

                // The closing delimiter has a trailing "--" that ends the multipart body.
                StringBuffer footer = new StringBuffer("--").append(boundary).append("--\r\n");
                bos.write(footer.toString().getBytes());

                dos.write(bos.toByteArray());
                dos.flush();
                dos.close();
            }

            conn.connect();
            // Reading the response code waits for the server's reply to the body already sent.
            int responseCode = ((HttpURLConnection) conn).getResponseCode();
            String message = ((HttpURLConnection) conn).getResponseMessage();

            Log.v("Allatra", "response code: " + responseCode + " response message: " + message);

            // Any status other than 200, including other 2xx codes, is treated as an error. The
            // error body is only logged.
            if (((HttpURLConnection) conn).getResponseCode() != HttpURLConnection.HTTP_OK) {
                DataInputStream errstream = new DataInputStream(((HttpURLConnection) conn).getErrorStream());
                String str;
                while ((str = errstream.readLine()) != null) {
                    Log.d("Allatra", str);
                }
                errstream.close();
                error = true;
                if (netListener != null) {
                    netListener.onError(errorType, fileSize);
                }
            } else {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                InputStream inputStream = ContentHandlerUtils.getUncompressedInputStream(conn);

                byte[] buffer = new byte[1024];
                int bufferLength = 0;

                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    out.write(buffer, 0, bufferLength);
                    fileSize += bufferLength;
                    //this is where you would do something to report the prgress, like this maybe
                    if (netListener != null) {
                        netListener.onProgressChanged((int) fileSize / 1024);
                    }
                }

                // The response is decoded with the platform default charset.
                responseStr = new String(out.toByteArray());
                out.close();
                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            error = true;
            if (netListener != null) {
                netListener.onError(errorType, fileSize);
            }
        }

        Log.v("Allatra", "Response: " + responseStr);

        if (netListener != null) {
            if (!error) {
                netListener.onDataLoaded(context, responseStr);
            }
        }

        return responseStr;
    }

    /**
     * Shared GET/POST path: a null postRequest gives a GET, otherwise a form POST. Returns the
     * response body, or an empty string on error. It reports to NetworkQualityMonitor, applies 90
     * s connect/read timeouts and uses the same per-chunk timeout task and listener contract as
     * getFileFromURL.
     */
    public static String processDataURL(Context context, String szURL, String postRequest, NetworkResultListener netListener) {
        Log.v("Allatra", "processDataURL: " + szURL);
        szURL = Mvo.toMVO(szURL);

        String responseStr = "";
        URL url;
        HttpURLConnection urlConnection = null;
        Utils.CheckNetworkOperationTimeoutTask timeoutCheckTask = null;

        boolean error = false;
        int errorType = NETWORK_ERROR_UNKNOWN;
        long fileSize = 0;

        long networkOperationHandle = 0;

        try {
            networkOperationHandle = NetworkQualityMonitor.getInstance(context).reportNetworkOperationStart(
                    "processDataURL|" + szURL);

            url = new URL(szURL);
            urlConnection = (HttpURLConnection) url.openConnection();

            // 90 seconds timeout
            urlConnection.setConnectTimeout(90 * 1000);
            urlConnection.setReadTimeout(90 * 1000);

            if (szURL.startsWith("https://")) {
                javax.net.ssl.SSLContext ctx = javax.net.ssl.SSLContext.getInstance("TLS");
                ctx.init(null, null, new java.security.SecureRandom());
                ((javax.net.ssl.HttpsURLConnection) urlConnection).setSSLSocketFactory(ctx.getSocketFactory());
            }

            // For POST, getOutputStream opens the connection itself, so the connect() call further
            // down returns at once in that case.
            if (postRequest != null) {
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestMethod("POST");

                // The writer uses the platform default charset to encode postRequest.
                OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
                writer.write(postRequest);
                writer.flush();
                writer.close();
            }

            timeoutCheckTask = new Utils.CheckNetworkOperationTimeoutTask(urlConnection);
            timeoutCheckTask.start(90 * 1000);

            urlConnection.connect();

            timeoutCheckTask.stop();

            // Status and message are only logged. The body is read whatever the code is.
            int responseCode = urlConnection.getResponseCode();
            String message = urlConnection.getResponseMessage();

            Log.v("Allatra", "response code: " + responseCode + " response message: " + message);

            NetworkQualityMonitor.getInstance(context).reportNetworkOperationProgress(
                    networkOperationHandle, "connected");

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream inputStream = ContentHandlerUtils.getUncompressedInputStream(urlConnection);

            byte[] buffer = new byte[1024];
            int bufferLength = 0;

            // Same re-armed 60 s per-chunk window as in getFileFromURL.
            timeoutCheckTask.start(60 * 1000);
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                if (fileSize == 0) {
                    NetworkQualityMonitor.getInstance(context).reportNetworkOperationProgress(
                            networkOperationHandle, "first data chunk received");
                }

                timeoutCheckTask.stop();

                out.write(buffer, 0, bufferLength);
                fileSize += bufferLength;
                //this is where you would do something to report the prgress, like this maybe
                if (netListener != null) {
                    // Progress in whole kilobytes. For example, 5000 bytes read gives 4.
                    netListener.onProgressChanged((int) fileSize / 1024);
                }
                timeoutCheckTask.start(60 * 1000);
            }
            timeoutCheckTask.stop();

            // Decoded with the platform default charset once the whole body is buffered.
            responseStr = new String(out.toByteArray());
            out.close();

            // Reached only when every read succeeded, so failed calls report just the network
            // error.
            NetworkQualityMonitor.getInstance(context).reportBytesTransmitted(networkOperationHandle, fileSize);
            NetworkQualityMonitor.getInstance(context).reportNetworkOperationEnd(networkOperationHandle);

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            error = true;
            errorType = NETWORK_ERROR_TIMEOUT;
        } catch (Exception e) {
            e.printStackTrace();
            error = true;
        } finally {
            if (timeoutCheckTask != null) {
                timeoutCheckTask.stop();
            }

            if (error) {
                NetworkQualityMonitor.getInstance(context).reportNetworkError(networkOperationHandle);
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // The listener gets exactly one of onDataLoaded or onError, after the connection is
        // closed.
        if (netListener != null) {
            if (!error) {
                Log.v("Allatra", "Response: " + responseStr);
                netListener.onDataLoaded(context, responseStr);
            } else {
                netListener.onError(errorType, fileSize);
            }
        }
        return responseStr;
    }

    /**
     * Returns the file's contents as a string without parsing them. A zero length, which
     * File.length also reports for a missing file, triggers a delete and an empty result. Read
     * errors also yield an empty string.
     */
    public static String getJSONFromFile(String filePath) {
        InputStream is = null;
        String json = "";
        try {
            File fileRaw = new File(filePath);
            // The int cast matters only for the size check, since the read itself streams to the
            // end.
            int size = (int) fileRaw.length();
            if (size <= 0) {
                fileRaw.delete();
                return json;
            }

            is = new FileInputStream(filePath);
            json = Utils.getJSONFromStream(is);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return json;
    }

    /**
     * Reads the stream to end-of-file and decodes it with the platform default charset. The input
     * stream is not closed here, so the caller keeps ownership of it. json is assigned only after
     * the loop, so an IOException returns an empty string and drops any partial data.
     */
    public static String getJSONFromStream(InputStream inputStream) {
        int readLength;
        String json = "";
        ByteArrayOutputStream out = null;

        try {
            byte[] buffer = new byte[1024];
            out = new ByteArrayOutputStream();
            while ((readLength = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, readLength);
            }
            json = new String(out.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return json;
    }

    /**
     * The external cache wins only when the file already exists there. Otherwise the internal
     * cache path is returned whether or not that file exists. locatedInExternalCache is true only
     * for an external hit.
     */
    public static CachedFile getFileFromCache(Context context, String hash) {
        CachedFile returnValue = new CachedFile();
        if (context.getExternalCacheDir() != null) {
            returnValue.file = new File(context.getExternalCacheDir(), hash);
            returnValue.locatedInExternalCache = true;
        }

        if (returnValue.file == null || !returnValue.file.exists()) {
            returnValue.file = new File(context.getCacheDir(), hash);
            returnValue.locatedInExternalCache = false;
        }

        return returnValue;
    }

    /**
     * Prefers the external cache directory and falls back to the internal one when
     * getExternalCacheDir returns null.
     */
    public static CacheDirectory getAvailableCacheDir(Context context) {
        CacheDirectory returnValue = new CacheDirectory();
        returnValue.file = context.getExternalCacheDir();
        returnValue.isExternal = true;

        if (returnValue.file == null) {
            returnValue.file = context.getCacheDir();
            returnValue.isExternal = false;
        }

        return returnValue;
    }

    /**
     * Classifies the display by its shorter side in density-independent pixels rather than by the
     * current rotation. For example, 1080x1920 at density 3 gives 360 and returns PORTRAIT, while
     * 1600x2560 at density 2 gives 800 and returns LANDSCAPE.
     */
    public static int getOrientation(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displaymetrics);

        return Math.min(displaymetrics.heightPixels, displaymetrics.widthPixels) /
                displaymetrics.density < 552 ? ORIENTATION_PORTRAIT : ORIENTATION_LANDSCAPE;
    }

    /**
     * Returns the second dot-separated part of versionName. For example, "3.14.2" gives 14. The
     * default of 1 is kept when there are fewer than two parts or parsing fails.
     */
    public static int getMajorVersion(Context context) {
        int majorVersion = 1;

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            String[] parts = info.versionName.split("\\.");
            if (parts.length >= 2) {
                majorVersion = Integer.parseInt(parts[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return majorVersion;
    }

    /**
     * Returns versionCode, or 0 if the package lookup fails.
     */
    public static int getBuildVersion(Context context) {
        int currentVersion = 0;

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            currentVersion = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return currentVersion;
    }

    /**
     * Appends ".versionCode" unless the name already ends with it. For example, "2.5" with code
     * 120 gives "2.5.120", and "2.5.120" is left unchanged. Returns an empty string if the lookup
     * fails.
     */
    public static String getBuildVersionName(Context context) {
        String currentVersion = "";

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            currentVersion = info.versionName;
            String code = "." + info.versionCode;
            if (!currentVersion.endsWith(code)) {
                currentVersion += code;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return currentVersion;
    }

    /**
     * Creates a WebView and shows a Toast, so it needs a thread with a Looper, such as the main
     * thread. The internal cache is cleared only one level deep. With clearFeatured set, the
     * external cache is also cleared recursively, the database is cleared and a localized
     * confirmation is shown.
     */
    public static void clearCache(Context context, boolean clearFeatured, File fileToExclude) {
        WebView webView = new WebView(context);
        webView.clearCache(true);

        clearCacheFolder(context.getCacheDir(), false, fileToExclude);

        if (clearFeatured) {
            clearCacheFolder(context.getExternalCacheDir(), true, fileToExclude);

            DatabaseAPI dbApi = new DatabaseAPI(context, null);
            dbApi.clearDB();

            Toast.makeText(context, Localization.getLocalizedText(context, "CacheCleared"), Toast.LENGTH_LONG).show();
        }
    }

    /*********************************************************************************************
     * METHOD NAME: clearCacheFolder
     * <p/>
     * INPUT PARAMETERS: dir - folder to clear
     * recursive - specify true if you want to clear all folders in the tree
     * if you specify false - only the files and empty
     * subfolders directly inside the folder are deleted
     * fileToExclude - file which should be excluded while cleaning cache
     * <p/>
     * Description: Deletes the content of the folder, the folder itself is kept.
     * Returns the number of deleted entries.
     *********************************************************************************************/
    public static int clearCacheFolder(final File dir, final boolean recursive, File fileToExclude) {
        // If listFiles returns null, the loop throws. The exception is caught and logged, and the
        // count so far is returned.
        int deletedFiles = 0;
        if (dir != null && dir.isDirectory()) {
            try {
                for (File child : dir.listFiles()) {
                    //first delete subdirectories recursively
                    if (recursive) {
                        if (child.isDirectory()) {
                            // The nested count is included, so the result covers deleted entries
                            // at every level.
                            deletedFiles += clearCacheFolder(child, recursive, fileToExclude);
                        }
                    }

                    //then delete the files and subdirectories in this dir
                    //only empty directories can be deleted, so subdirs have been done first
                    if (fileToExclude == null || !fileToExclude.equals(child)) {
                        if (child.delete()) {
                            deletedFiles++;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("Allatra",
                        String.format("Failed to clean the cache, error %s", e.getMessage()));
            }
        }
        return deletedFiles;
    }

    /**
     * Linear scan of installed applications using an exact, case-sensitive package name match.
     */
    public static boolean checkIfAppInstalled(Context context, String strPackageName) {
        boolean bFound = false;
        final List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(0);

        for (int i = 0; i < apps.size(); i++) {
            ApplicationInfo app = apps.get(i);
            if (strPackageName.equals(app.packageName)) {
                bFound = true;
                break;
            }
        }

        return bFound;
    }

    /**
     * Progress is in kilobytes received so far. onDataLoaded receives either a file path or a
     * response body, and onError receives one of the NETWORK_ERROR codes plus the bytes read.
     */
    public interface NetworkResultListener {
        void onProgressChanged(int progress);

        void onDataLoaded(Context context, String text);

        void onError(int errorType, long loadedDataSize);
    }

    /**
     * Result of getAvailableCacheDir. isExternal reports which cache directory was chosen.
     */
    public static class CacheDirectory {
        public File file = null;
        public boolean isExternal = true;
    }

    /**
     * Result of getFileFromCache. file is never null once that method returns.
     */
    public static class CachedFile {
        public File file = null;
        public boolean locatedInExternalCache = true;
    }

    /**
     * Watchdog for one connection. start() schedules a check on the main looper after the given
     * delay, and stop() cancels it. If the check fires before stop(), it writes two debug log
     * lines naming the URL. start() may be called repeatedly to re-arm the window.
     */
    public static class CheckNetworkOperationTimeoutTask {
        /**
         * Bound to the main looper, so the task can be created and armed from a background thread
         * that has no Looper.
         */
        private Handler handler = new Handler(Looper.getMainLooper());
        private URLConnection connection;
        private boolean bStopped = false;

        public CheckNetworkOperationTimeoutTask(URLConnection connection) {
            this.connection = connection;
        }

        private Runnable check = new Runnable() {
            @Override
            public void run() {
                try {
                    // The flag guards against a check that is already running when stop() is
                    // called from another thread.
                    if (!bStopped) {
                        Log.d("Allatra", "Network operation from " + connection.getURL() + " exceeded execution time");
                        Log.d("Allatra", "Connection was closed forcibly");
                    }
                } catch (Exception e) {
                }
            }
        };

        public void start(int milliseconds) {
            // Removing the pending check first means re-arming never leaves more than one check
            // queued.
            handler.removeCallbacks(check);
            bStopped = false;

            handler.postDelayed(check, milliseconds);
        }

        public void stop() {
            bStopped = true;
            handler.removeCallbacks(check);
        }
    }
}
