/*
 * Checks taking, picking, clipping and reading pictures through javaBridge. takePicture and
 * pickImage start an activity for result. The test plays the other app's part, writing a file or
 * naming one, and then calls receiveResult; the bridge answers through onActivityResult with a
 * file URI and a preview URI. clipImage and getBase64Data then work on the picked copy. The media
 * store is replaced by a provider that @Before registers before the app starts.
 */
package com.allatra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;

import com.allatra.platformapi.JavaBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** J20: pictures from the camera and the gallery, clipped and read back, answered through onActivityResult. */
@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {

    /**
     * The phone's media store, which Android asks to scan a file:// camera output of an app built for an
     * old SDK: it answers with the file's own URI.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Every call answers with a file URI built from the path argument; the other operations do
         * nothing.
         */
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private WIGActivity activity;
    private JavaBridge.JavaScriptInterface bridge;

    @Before
    public void start() {
        // Registered under the media store's authority before AppRun.start, so the app finds it
        // from its first launch.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        activity = AppRun.start();
        bridge = AppRun.bridge(activity);
    }

    /** Left half red, right half blue. */
    private static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        int[] blue = new int[width / 2 * height];
        java.util.Arrays.fill(blue, Color.BLUE);
        // Fills with red, then writes a blue block width/2 wide starting at x = width/2: for 640 ×
        // 480, columns 320 to 639 turn blue.
        bitmap.setPixels(blue, 0, width / 2, width / 2, 0, width / 2, height);
        return bitmap;
    }

    private static void save(Bitmap bitmap, Bitmap.CompressFormat format, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 matters only for JPEG; PNG is lossless and ignores it.
            bitmap.compress(format, 95, out);
        }
    }

    private JSONArray answer() throws Exception {
        String url = AppRun.lastUrl(activity);
        // Cuts from the first '[' to the last ']', so the answer's arguments parse as a JSON
        // array.
        return new JSONArray(url.substring(url.indexOf('['), url.lastIndexOf(']') + 1));
    }

    private static Bitmap decode(String uri) {
        return BitmapFactory.decodeFile(Uri.parse(uri).getPath());
    }

    @Test
    public void pageTakesPicksClipsAndReadsPictures() throws Exception {
        bridge.isSourceTypeAvailable("{\"sourceType\":\"camera\",\"callback\":1}");
        // No app handles ACTION_IMAGE_CAPTURE yet, so the camera is reported as unavailable.
        assertEquals("javascript:NativeBridge.resultForCallback(1,[false])", AppRun.lastUrl(activity));
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Shoot";
        // Once a camera activity is registered, the same query answers true.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        bridge.isSourceTypeAvailable("{\"sourceType\":\"camera\",\"callback\":1}");
        assertEquals("javascript:NativeBridge.resultForCallback(1,[true])", AppRun.lastUrl(activity));

        bridge.takePicture("{\"callback\":2}");
        AppRun.idle();
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WIGActivity.REQUEST_CODE_TAKE_PICTURE, shot.requestCode);
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertFalse("the camera app cannot write in the app's private folders: " + output,
                output.getPath().startsWith(activity.getDataDir().getPath()));
        // Plays the camera: writes a 1200 × 900 JPEG to the path it was given, then returns
        // RESULT_OK with no data intent.
        save(picture(1200, 900), Bitmap.CompressFormat.JPEG, new File(output.getPath()));
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        JSONArray taken = answer();
        // The first element is the file the camera wrote; the second is a preview.
        assertEquals(output.getPath(), Uri.parse(taken.getString(0)).getPath());
        Bitmap preview = decode(taken.getString(1));
        assertEquals("scaled by 4 to fit the 320 px wide screen", 300, preview.getWidth());
        // 900 / 4 = 225: both sides shrink by the same factor.
        assertEquals(225, preview.getHeight());

        bridge.pickImage("{\"callback\":3}");
        AppRun.idle();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WIGActivity.REQUEST_CODE_PICK_IMAGE, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File gallery = File.createTempFile("gallery", ".png");
        save(picture(640, 480), Bitmap.CompressFormat.PNG, gallery);
        // The gallery's answer is a data URI for the temp PNG.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
        JSONArray picked = answer();
        byte[] galleryBytes = Files.readAllBytes(gallery.toPath());
        // The first URI in the answer is a separate file with the same bytes as the gallery
        // picture.
        assertArrayEquals(galleryBytes, Files.readAllBytes(new File(Uri.parse(picked.getString(0)).getPath()).toPath()));
        // 640 is halved to fit the 320 px screen.
        assertEquals(320, decode(picked.getString(1)).getWidth());

        // x from 400 to 600 lies in the blue half (columns 320 to 639) of the 640 px picture; the
        // target size halves 200 × 100 to 100 × 50.
        bridge.clipImage("{\"callback\":4,\"uri\":\"" + picked.getString(0) + "\",\"x\":400,\"y\":100,"
                + "\"width\":200,\"height\":100,\"targetWidth\":100,\"targetHeight\":50}");
        Bitmap clip = decode(answer().getString(0));
        assertEquals(100, clip.getWidth());
        assertEquals(50, clip.getHeight());
        int pixel = clip.getPixel(50, 25);
        // Thresholds instead of an exact BLUE allow for colours blending while the clip is scaled.
        assertTrue("cut from the blue half", Color.blue(pixel) > 200 && Color.red(pixel) < 60);

        bridge.getBase64Data("{\"callback\":5,\"uri\":\"" + picked.getString(0) + "\"}");
        // getBase64Data returns the picked file's bytes unchanged.
        assertArrayEquals(galleryBytes, Base64.decode(answer().getString(0), Base64.DEFAULT));
    }

    @Test
    public void picturesThatCouldNotBeHadAreAnsweredEmpty() throws Exception {
        bridge.takePicture("{\"callback\":2}");
        AppRun.idle();
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        // RESULT_OK, but the camera wrote nothing to the output path, so the answer holds two
        // empty strings.
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertEquals("camera wrote nothing", "javascript:NativeBridge.resultForCallback(2,[\"\", \"\"])", AppRun.lastUrl(activity));

        bridge.pickImage("{\"callback\":3}");
        AppRun.idle();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:NativeBridge.resultForCallback(3,[\"\", \"\"])", AppRun.lastUrl(activity));

        String missing = Uri.fromFile(new File(activity.getCacheDir(), "missing.jpg")).toString();
        // A file that doesn't exist answers two empty strings, like a failed camera.
        bridge.clipImage("{\"callback\":4,\"uri\":\"" + missing + "\"}");
        assertEquals("javascript:NativeBridge.resultForCallback(4,[\"\", \"\"])", AppRun.lastUrl(activity));
        bridge.getBase64Data("{\"callback\":5,\"uri\":\"" + missing + "\"}");
        // getBase64Data answers with one string and a space before the array, unlike clipImage.
        assertEquals("javascript:NativeBridge.resultForCallback(5, [\"\"])", AppRun.lastUrl(activity));
    }
}
