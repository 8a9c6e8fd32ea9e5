/*
 * Turns an audio clip into something a MediaPlayer can play, caching downloads on disk.
 * doInBackground builds the address from the base location plus the first parameter and looks for
 * a cached copy under the hash of that address. If there is none, it downloads the clip into a
 * temp file and renames that to the cached name. The isLocal flag it sets tells onPostExecute,
 * which runs on the UI thread, whether to open the file by descriptor or stream the remote URI.
 * Preparation is asynchronous, so the player's owner must wait for its prepared callback before
 * playing.
 */
package com.allatra.service;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.allatra.helper.Mvo;
import com.allatra.helper.Utils;
import com.allatra.net.NetworkQualityMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class AudioPlayTask extends AsyncTask<String, Void, Uri> {
    private Context mContext;
    private MediaPlayer mMediaPlayer;
    private String mLocation;
    private boolean isLocal = false;

    public AudioPlayTask(Context context, MediaPlayer mp, String location) {
        super();
        mContext = context;
        mMediaPlayer = mp;
        mLocation = location;
        isLocal = false;
    }

    @Override
    protected Uri doInBackground(String... params) {
        String audio = Mvo.toMVO(mLocation + params[0]);
        Log.v("Allatra", "Audio URL: " + audio);

        // The hash ignores the Timestamp and Auth query parameters, so signed URLs that differ
        // only in those hit the same cache entry.
        String hash = Helper.getHash(audio);

        Utils.CachedFile audioFile = Utils.getFileFromCache(mContext, hash);
        if (audioFile.file.exists()) {
            isLocal = true;
            audio = audioFile.file.getAbsolutePath();
            Log.d("Allatra", "Audio file exists: " + audio + " " + audioFile.file.length());
        } else {
            File tmpFile = null;
            boolean error = false;
            long monitorId = 0;
            try{
                // Every download is reported to the network monitor: the start here, the byte
                // count and end on success, and an error in finally.
                monitorId = NetworkQualityMonitor.getInstance(mContext).reportNetworkOperationStart("Audio|" + audio);
                long bytesRead = 0;
                URL url = new URL(audio);
                URLConnection connection = url.openConnection();
                connection.connect();

                File cacheDir = Utils.getAvailableCacheDir(mContext).file;
                // Writing to a temp file first keeps a partly downloaded clip from ever appearing
                // under the cached name.
                tmpFile = File.createTempFile(hash, "", cacheDir);
                audioFile.file = new File(cacheDir, hash);

                Log.d("Allatra", "Temp file=" + tmpFile.getAbsolutePath());
                FileOutputStream fos = new FileOutputStream(tmpFile);
                InputStream is = connection.getInputStream();

                byte[] buffer = new byte[1024];
                int bufferLength = 0;
                while((bufferLength = is.read(buffer))>0){
                    fos.write(buffer, 0, bufferLength);
                    bytesRead += bufferLength;
                }
                fos.close();
                Log.d("Allatra", "Temp file=" + tmpFile.getAbsolutePath() + " " + tmpFile.length());
                // If the rename fails, the clip is played from its remote URL and finally deletes
                // the temp file. After a successful rename the temp path no longer exists, so that
                // delete does nothing.
                if (tmpFile.renameTo(audioFile.file.getAbsoluteFile())) {
                    audio = audioFile.file.getAbsolutePath();
                    isLocal = true;
                    Log.d("Allatra", "Temp file is renamed");
                } else {
                    Log.d("Allatra", "Failed to rename tmp file=" + audioFile.file.getAbsolutePath() + " " + audioFile.file.length());
                }
                Log.d("Allatra", "Audio file=" + audioFile.file.getAbsolutePath() + " " + audioFile.file.length());
                NetworkQualityMonitor.getInstance(mContext).reportBytesTransmitted(monitorId, bytesRead);
                NetworkQualityMonitor.getInstance(mContext).reportNetworkOperationEnd(monitorId);
            } catch (MalformedURLException e) {
                error = true;
                e.printStackTrace();
            } catch (IOException e) {
                error = true;
                Log.e("Allatra", e.toString());
                e.printStackTrace();
            } finally {
                if (tmpFile != null){
                    tmpFile.delete();
                }
                if (error) {
                    NetworkQualityMonitor.getInstance(mContext).reportNetworkError(monitorId);
                }
            }
        }

        return Uri.parse(audio);
    }

    @Override
    protected void onPostExecute(Uri result) {
        Log.v("Allatra", "Set Audio URI: " + result.toString());

        // A null player means nothing is played, though the download has still filled the cache.
        if (mMediaPlayer != null){
            try {
                // reset returns the player to its idle state so a new data source can be set, even
                // if it was playing another clip.
                mMediaPlayer.reset();

                if (isLocal == true) {
                    File file = new File(result.getPath());
                    FileInputStream fis = new FileInputStream(file);
                    mMediaPlayer.setDataSource(fis.getFD());
                } else {
                    mMediaPlayer.setDataSource(mContext, result);
                }

                // Errors while setting up the source are only printed, and the player is then left
                // unprepared.
                mMediaPlayer.prepareAsync();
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
    }
}
