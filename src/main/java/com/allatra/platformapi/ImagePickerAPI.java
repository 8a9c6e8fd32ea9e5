/*
 * Bridges page requests for images to the camera, the gallery and bitmap tools. pickImage and
 * takePicture remember the page's callback id and start an activity. The host activity must route
 * the activity result to resultCallback, which copies or checks the image and answers through
 * sendImage. clipImage and getBase64Data answer at once. pickCallback, takeCallback and
 * pictureFile hold one pending request each, so a second call before the result overwrites the
 * first.
 */
package com.allatra.platformapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.allatra.WIGActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes, picks and clips images. Each image is a JPEG file in the app's cache, answered as a file://
 * "uri" with a "previewUri", a copy no larger than the screen; an image that could not be had is
 * answered without them.
 */
public class ImagePickerAPI {

	private Handler mHandler;
	private Context mContext;
	private String pickCallback;
	private String takeCallback;
	/**
	 * The file the camera is asked to write into; resultCallback reads it back when the result
	 * arrives.
	 */
	private File pictureFile;

	public ImagePickerAPI(Context context, Handler handler) {
		this.mHandler = handler;
		this.mContext = context;
	}

	/** "camera" asks for a camera app; any other source type for a gallery to pick from. */
	public boolean isSourceTypeAvailable(String sourceType) {
		Intent intent = "camera".equalsIgnoreCase(sourceType) ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE) : pickIntent();
		return intent.resolveActivity(mContext.getPackageManager()) != null;
	}

	public void pickImage(String jsonString) {
		try {
			// The callback id is read before the activity starts, so a request without one throws
			// JSONException and is only logged, with no answer.
			pickCallback = new JSONObject(jsonString).getString("callback");
			((Activity) mContext).startActivityForResult(pickIntent(), WIGActivity.REQUEST_CODE_PICK_IMAGE);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ActivityNotFoundException e) {
			// When no gallery app can handle the intent, the page is answered at once without a
			// uri.
			sendImage(JavaBridge.IMAGE_PICKER_PICK_IMAGE_CALLBACK, pickCallback, null);
		}
	}

	public void takePicture(String jsonString) {
		try {
			takeCallback = new JSONObject(jsonString).getString("callback");
			// Created empty in the app's external files folder before the camera starts, so an
			// empty file afterwards means no picture was written. An IOException here answers with
			// no image.
			pictureFile = File.createTempFile("picture", ".jpg", mContext.getExternalFilesDir(null));
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera is told to write the full-size picture to this file, which resultCallback
			// checks instead of reading the result intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pictureFile));
			((Activity) mContext).startActivityForResult(intent, WIGActivity.REQUEST_CODE_TAKE_PICTURE);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			sendImage(JavaBridge.IMAGE_PICKER_TAKE_PICTURE_CALLBACK, takeCallback, null);
		} catch (ActivityNotFoundException e) {
			sendImage(JavaBridge.IMAGE_PICKER_TAKE_PICTURE_CALLBACK, takeCallback, null);
		}
	}

	/** Answers takePicture and pickImage once the camera or gallery returns. */
	public void resultCallback(int requestCode, int resultCode, Intent data) {
		File image = null;
		if (requestCode == WIGActivity.REQUEST_CODE_TAKE_PICTURE) {
			// A cancelled camera, or one that wrote nothing, leaves length 0 and gets an answer
			// with no uri.
			if (resultCode == Activity.RESULT_OK && pictureFile != null && pictureFile.length() > 0) {
				image = pictureFile;
			}
			sendImage(JavaBridge.IMAGE_PICKER_TAKE_PICTURE_CALLBACK, takeCallback, image);
		} else {
			if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
				try {
					image = File.createTempFile("picked", ".jpg", mContext.getCacheDir());
					copy(mContext.getContentResolver().openInputStream(data.getData()), new FileOutputStream(image));
				} catch (IOException e) {
					e.printStackTrace();
					// A failed copy answers with no uri.
					image = null;
				}
			}
			sendImage(JavaBridge.IMAGE_PICKER_PICK_IMAGE_CALLBACK, pickCallback, image);
		}
	}

	/**
	 * Cuts the rectangle "x", "y", "width", "height" (pixels, defaults: the whole image) out of the
	 * image at "uri" and scales it to "targetWidth" x "targetHeight" (defaults: the cut size).
	 */
	public void clipImage(String jsonString) {
		String callback = null;
		File clipped = null;
		try {
			JSONObject params = new JSONObject(jsonString);
			callback = params.getString("callback");
			// decodeStream returns null for content it can't decode. The getWidth that follows
			// then throws, and the catch answers without a uri.
			Bitmap bitmap = BitmapFactory.decodeStream(
					mContext.getContentResolver().openInputStream(Uri.parse(params.getString("uri"))));
			int x = params.optInt("x", 0);
			int y = params.optInt("y", 0);
			// The default size runs from the offset to the image edge, e.g. x 100 on an
			// 800-pixel-wide image gives width 700. createBitmap throws when the rectangle leaves
			// the image, which the catch turns into an answer without a uri.
			int width = params.optInt("width", bitmap.getWidth() - x);
			int height = params.optInt("height", bitmap.getHeight() - y);
			Bitmap result = Bitmap.createBitmap(bitmap, x, y, width, height);
			int targetWidth = params.optInt("targetWidth", width);
			int targetHeight = params.optInt("targetHeight", height);
			// Scales only when a target differs, so an unscaled clip skips a second bitmap.
			if (targetWidth != width || targetHeight != height) {
				result = Bitmap.createScaledBitmap(result, targetWidth, targetHeight, true);
			}
			clipped = saveJpeg(result, "clip");
		} catch (Exception e) {
			e.printStackTrace();
			clipped = null;
		}
		// Without a callback id there is no one to answer, so a request lacking one gets nothing.
		if (callback != null) {
			sendImage(JavaBridge.IMAGE_PICKER_CLIP_IMAGE_CALLBACK, callback, clipped);
		}
	}

	/** Answers "data": the file at "uri" in base 64, empty when it can't be read. */
	public void getBase64Data(String jsonString) {
		try {
			JSONObject params = new JSONObject(jsonString);
			// Empty data is the failure answer: any read error leaves it empty. A missing callback
			// still stops the whole answer through the outer catch.
			String data = "";
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				copy(mContext.getContentResolver().openInputStream(Uri.parse(params.getString("uri"))), bytes);
				// NO_WRAP keeps the base 64 text free of line breaks.
				data = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
			} catch (Exception e) {
				e.printStackTrace();
			}
			JSONObject result = new JSONObject();
			result.put("callback", params.getString("callback"));
			result.put("data", data);
			mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.IMAGE_PICKER_GET_BASE64_DATA_CALLBACK, result));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static Intent pickIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		return intent;
	}

	/**
	 * Exceptions from makePreview, such as a failed write, are logged and nothing at all is posted
	 * for this request.
	 */
	private void sendImage(int what, String callback, File image) {
		try {
			JSONObject result = new JSONObject();
			result.put("callback", callback);
			if (image != null) {
				result.put("uri", Uri.fromFile(image).toString());
				result.put("previewUri", Uri.fromFile(makePreview(image)).toString());
			}
			mHandler.sendMessage(mHandler.obtainMessage(what, result));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** A copy of the image scaled down by powers of two until it fits the screen. */
	private File makePreview(File image) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The first pass reads only the image size and allocates no pixels.
		BitmapFactory.decodeFile(image.getPath(), options);
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		int sampleSize = 1;
		// Doubles the sample size while either side exceeds the screen. A 4000 x 3000 picture on a
		// 1080 x 1920 screen goes 1, then 2 (2000 x 1500), then 4 (1000 x 750), which fits.
		while (options.outWidth / sampleSize > metrics.widthPixels || options.outHeight / sampleSize > metrics.heightPixels) {
			sampleSize *= 2;
		}
		// Fresh options, so the second decode is a full one at the chosen sample size.
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return saveJpeg(BitmapFactory.decodeFile(image.getPath(), options), "preview");
	}

	private File saveJpeg(Bitmap bitmap, String prefix) throws IOException {
		File file = File.createTempFile(prefix, ".jpg", mContext.getCacheDir());
		OutputStream out = new FileOutputStream(file);
		try {
			// Quality 90; the stream is closed even when compress throws.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
		return file;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int length;
			// Copies until end of stream, then closes both streams, including the caller's output.
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
