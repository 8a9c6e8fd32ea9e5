package com.allatra.platformapi.drawingapi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.allatra.platformapi.AudioPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads raster and BIN images by URL into caches that every instance shares. The caches are keyed
 * by the exact URL string passed in.
 */
public final class ImageResourceLoader {

    public interface ImageResourceResultListener {
        public abstract void onImageResourceReady(ImageResource imageResource);
        public abstract void onError(int errorCode);
    }

    public static enum ImageType {
        RASTER,
        BIN
    }

    /**
     * These static maps outlive any one DrawingAPI and are emptied only by clear().
     */
    private static HashMap<String, CommandBatch> loadedBINs = new HashMap<String, CommandBatch>();
    private static HashMap<String, GeneratedBitmap> loadedBitmaps = new HashMap<String, GeneratedBitmap>();
    /**
     * Maps an absolute remote URL that is being downloaded to the listeners waiting on it. An
     * entry exists only while its download is in flight.
     */
    private static HashMap<String, ArrayList<ImageResourceResultListener>> downloading = new HashMap<String, ArrayList<ImageResourceResultListener>>();

    private DrawingAPI mAPI;

    ImageResourceLoader(DrawingAPI API) {
        mAPI = API;
    }

    /**
     * Makes sure the cache contains the file represented by url
     *
     * @param url to prepare
     * @param shouldCache flag indicating if the image should be cached
     */
    @SuppressLint("DefaultLocale")
    public void prepareImage(String url, ImageResourceResultListener resultListener, boolean shouldCache) {
        if (DrawingAPI.LOGGING == DrawingAPI.LOG.INFO || DrawingAPI.LOGGING == DrawingAPI.LOG.VERBOSE)
            Log.i("ImageResourseLoader", "Image preparation requested, url = " + url);
        // Parse the url for file extension
        Pattern p = Pattern.compile("\\.([^\\.]*)$");
        Matcher m = p.matcher(url);
        // If it has an extension
        if (m.find()) {
            String ext = m.group(1).toLowerCase();
            ImageType imType;
            if (ext.equals("bin"))
                imType = ImageType.BIN;
            else if (ext.equals("bmp") || ext.equals("png") || ext.equals("gif") || ext.equals("jpg") || ext.equals("jpeg"))
                imType = ImageType.RASTER;
            else {
                Log.e("Allatra", "Unsupported file type: " + ext);
                return;
            }
            prepareImage(url, resultListener, shouldCache, imType);
        // No file extension
        } else {
            Log.e("Allatra", "No file extension in url: " + url);
        }
    }

    /**
     * A cache hit calls the listener synchronously, before this method returns.
     */
    public void prepareImage(String url, ImageResourceResultListener resultListener, boolean shouldCache, ImageType imType) {
        // check if the file is already in memory
        switch(imType) {
            case RASTER:
                if (loadedBitmaps.containsKey(url)) {
                    resultListener.onImageResourceReady(loadedBitmaps.get(url));
                    return;
                }
                break;
            case BIN:
                if (loadedBINs.containsKey(url)) {
                    resultListener.onImageResourceReady(loadedBINs.get(url));
                    return;
                }
                break;
        }

        String baseUrl = mAPI.baseURL;
        // If it is a remote bin;
        if (url.startsWith("http:") || url.startsWith("https:")) {
            if (downloading.get(url) == null) {
                if (DrawingAPI.LOGGING == DrawingAPI.LOG.INFO || DrawingAPI.LOGGING == DrawingAPI.LOG.VERBOSE)
                    Log.i("ImageResourceLoader", "Download ==> " + url);
                ArrayList<ImageResourceResultListener> resultListeners = new ArrayList<ImageResourceResultListener>();
                resultListeners.add(resultListener);
                // The list is registered before loadRemote starts, so requests made while it runs
                // join this download instead of starting another.
                downloading.put(url, resultListeners);
                loadRemote(url, imType, resultListener, shouldCache);
            } else {
                downloading.get(url).add(resultListener);
                if (DrawingAPI.LOGGING == DrawingAPI.LOG.INFO || DrawingAPI.LOGGING == DrawingAPI.LOG.VERBOSE)
                    Log.i("ImageResourceLoader", "Already downloading");
            }
            return;
        }

        // initialize the error flag that will be reset if the bin is load successfully
        boolean bError = true;
        // If baseUrl is a remote URL
        if (baseUrl.startsWith("http:") || baseUrl.startsWith("https:")) {
            try {
                // We need to merge the url with the baseUrl
                URL mergedURL = new URL(new URL(baseUrl), url);
                Log.i("LOADING", "FILE FROM URL "+mergedURL.toExternalForm());
                loadRemote(mergedURL.toString(), imType, resultListener, shouldCache);
                // False here only means the request was started. Download failures arrive later
                // through the network callback.
                bError = false;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        // else, baseURL is a local path
        } else {
            InputStream istr = null;

            // If using URI
            if (url.startsWith("content:")) {
                try {
                    istr = mAPI.getContext().getContentResolver().openInputStream(Uri.parse(url));
                } catch (FileNotFoundException e) {
                    Log.e("ImageResourceLoader", String.format("File not found: %s", url));
                    e.printStackTrace();
                }
            } else {
                String uri = AudioPlayer.createRelativePath(baseUrl, url);
                // Only paths under the android_asset prefix are opened. Any other local path
                // leaves istr null and ends in error 10.
                if (uri.startsWith("file:///android_asset/")) {
                    String uriWithoutPrefix = uri.replaceFirst("file:///android_asset/", "");
                    AssetManager assets = mAPI.getContext().getAssets();
                    try {
                        // Open the raw asset
                        istr = assets.open(uriWithoutPrefix);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (istr != null) {
                switch(imType) {
                    case RASTER:
                        // Decode the stream
                        Bitmap bitmap = BitmapFactory.decodeStream(istr);
                        // Data that is no image decodes to null and ends in error 10
                        if (bitmap == null)
                            break;
                        // Create a GeneratedBitmap from the bin
                        GeneratedBitmap result = new GeneratedBitmap(bitmap);
                        // Add the bin and the url to the cache
                        if (shouldCache)
                            loadedBitmaps.put(url, result);
                        // Continue
                        resultListener.onImageResourceReady(result);
                        bError = false;
                        break;
                    case BIN:
                        if (DrawingAPI.LOGGING == DrawingAPI.LOG.INFO || DrawingAPI.LOGGING == DrawingAPI.LOG.VERBOSE)
                            Log.i("ImageResourceLoader", "loading resource from " + url);
                        // Create a CommandBatch from inputStream
                        CommandBatch batch = new CommandBatch(istr);
                        // Add the bin and the url to the cache
                        if (shouldCache)
                            loadedBINs.put(url, batch);
                        // Continue
                        resultListener.onImageResourceReady(batch);
                        bError = false;
                        break;
                }
            } else {
                Log.e("ImageResourceLoader", String.format("The requested image %s was not found", url));
            }
        }

        if (bError) {
            // Error code 10 covers every synchronous failure: a bad merged URL, a missing file, an
            // unopenable stream or a raster file that does not decode.
            resultListener.onError(10);
        }
    }

    /**
     * Fetches url through the network API. On success, data is taken as the local path of the
     * downloaded file. On success the callbacks fire on whatever thread the network API uses.
     */
    private void loadRemote(final String url, final ImageType imType, final ImageResourceResultListener resultListener, final boolean shouldCache) {
        // The url is placed inside the JSON string unescaped.
        String jsonWithURL = String.format("{url:\"%s\"}", url);

        mAPI.networkAPI.getImage(jsonWithURL, new com.allatra.helper.Utils.NetworkResultListener() {
            @Override
            public void onDataLoaded(Context context, String data) {
                switch (imType) {
                    case RASTER:
                        try {
                            // create a bmp from the path
                            Bitmap bitmap = BitmapFactory.decodeFile(data);
                            // create generated bitmap
                            GeneratedBitmap result = new GeneratedBitmap(bitmap);
                            if (shouldCache)
                                loadedBitmaps.put(url, result);
                            // get all listeners that requested the remote file
                            ArrayList<ImageResourceResultListener> resultListeners = downloading.get(url);
                            // a merged url is not registered in downloading, only the requester waits for it
                            if (resultListeners == null) {
                                resultListeners = new ArrayList<ImageResourceResultListener>();
                                resultListeners.add(resultListener);
                            }
                            // cal all of their listener callbacks
                            for (ImageResourceResultListener listener : resultListeners) {
                                listener.onImageResourceReady(result);
                            }
                            // remove them from downloading
                            downloading.remove(url);
                        } catch (Exception e) {
                            e.printStackTrace();
                            onError(com.allatra.helper.Utils.NETWORK_ERROR_DATA_CORRUPT, 0);
                        }
                        break;
                    case BIN:
                        try {
                            // create a batch from the path
                            CommandBatch batch = new CommandBatch(new File(data));
                            if (shouldCache)
                                loadedBINs.put(url, batch);
                            // get all the listeners that requested the remote file
                            ArrayList<ImageResourceResultListener> resultListeners = downloading.get(url);
                            // a merged url is not registered in downloading, only the requester waits for it
                            if (resultListeners == null) {
                                resultListeners = new ArrayList<ImageResourceResultListener>();
                                resultListeners.add(resultListener);
                            }

                            if (DrawingAPI.LOGGING == DrawingAPI.LOG.INFO || DrawingAPI.LOGGING == DrawingAPI.LOG.VERBOSE)
                                Log.i("ImageResourceLoader", "Calling all the listeners, there are " + resultListeners.size());

                            // call all of their listener callbacks
                            for (ImageResourceResultListener listener : resultListeners) {
                                listener.onImageResourceReady(batch);
                            }
                            // remove them from downloading
                            downloading.remove(url);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            onError(com.allatra.helper.Utils.NETWORK_ERROR_DATA_CORRUPT, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            onError(com.allatra.helper.Utils.NETWORK_ERROR_DATA_CORRUPT, 0);
                        }
                        break;
                }
            }
            @Override
            public void onProgressChanged(int progress) {

            }
            @Override
            public void onError(int errorCode, long bytesRead) {
                // Every listener waiting on this download is told of the failure.
                ArrayList<ImageResourceResultListener> resultListeners = downloading.remove(url);
                for (ImageResourceResultListener listener : resultListeners != null ? resultListeners : Collections.singletonList(resultListener))
                    listener.onError(errorCode);
            }
        });

    }

    /**
     * Wraps a decoded Bitmap. The bitmap must be non-null, because its size is read at
     * construction. The size is fixed from then on.
     */
    public static class GeneratedBitmap implements ImageResource {

        public final Bitmap BITMAP; // The actual Bitmap
        public final int ORIGINAL_WIDTH;
        public final int ORIGINAL_HEIGHT;

        public GeneratedBitmap(Bitmap bmp) {
            BITMAP = bmp;

            ORIGINAL_WIDTH = BITMAP.getWidth();
            ORIGINAL_HEIGHT = BITMAP.getHeight();
        }

        @Override
        public int getWidth() {
            return ORIGINAL_WIDTH;
        }

        @Override
        public int getHeight() {
            return ORIGINAL_HEIGHT;
        }

    }

    /**
     * Drops both caches and all waiting lists. A download still in flight then reports only to the
     * listener that started it, through the single-listener fallback.
     */
    public static void clear() {
        loadedBitmaps.clear();
        loadedBINs.clear();
        downloading.clear();
    }
}
