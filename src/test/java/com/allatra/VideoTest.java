/*
 * Tests the page's VideoPlayer. Files from a local HTTP server are cached under the hash of their
 * URL and shown in a VideoView, or in a GLSurfaceView_SDL when the SPID is 1015, added to
 * webviewRoot. The js bridge's create, load, play, seek, hide, volume and release calls drive
 * them. The device's part (preparing, completing, the first frame read) is done by hand through
 * the Robolectric shadows. Callback ids come from each JSON request, and page.pump or page.advance
 * between calls lets the queued work run.
 */
package com.allatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.allatra.helper.Utils;
import com.allatra.service.Helper;
import com.broov.player.GLSurfaceView_SDL;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;

/** J12: the page's video players, a native view laid over the WebView. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        files.put("/lesson.mp4", new byte[5000]);
        files.put("/intro.mp4", new byte[4000]);
        server = MediaPage.serve(files);
        base = MediaPage.base(server);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Request JSON naming the player by id; more is spliced in before the closing brace and must
     * start with a comma.
     */
    private static String player(int id, String more) {
        return "{playerType:'VideoPlayer',playerId:" + id + more + "}";
    }

    /**
     * The first direct child of webviewRoot of that type, or null when there is none.
     */
    private static <T extends View> T child(MediaPage page, Class<T> type) {
        ViewGroup root = page.activity.findViewById(R.id.webviewRoot);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (type.isInstance(root.getChildAt(i))) {
                return type.cast(root.getChildAt(i));
            }
        }
        return null;
    }

    @Test
    public void videoPlaysInANativeViewOverThePage() throws Exception {
        MediaPage page = new MediaPage();
        int id = page.js.createPlayer("{playerType:'VideoPlayer',url:'" + base + "/lesson.mp4',left:10,top:20,"
                + "width:320,height:240,zOrder:1,displayMode:'pad',loadFinishCallback:1,finishCallback:2,"
                + "progressCallback:3,progressInterval:250}");
        // Played (or played with a seek and its volume) before it has loaded: an error to the finish callback.
        page.js.play(player(id, ""));
        page.js.playSeek(player(id, ",start:0,end:300,volume:80"));
        // await(2, 2) waits for the second answer on callback 2, one for each early call.
        assertEquals("[101]", page.await(2, 2));
        // Up to 500 tries 20 ms apart, about 10 s, for the download to finish and the view to
        // appear.
        for (int i = 0; i < 500 && child(page, VideoView.class) == null; i++) {
            Thread.sleep(20);
            page.pump();
        }
        VideoView view = child(page, VideoView.class);
        ViewGroup root = page.activity.findViewById(R.id.webviewRoot);
        // zOrder 1 puts the view last among the children, over the WebView.
        assertEquals(root.getChildCount() - 1, root.indexOfChild(view));
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // "pad": a 4:3 picture (no frame could be read) letterboxed into 320x240 at (10,20).
        assertEquals(Arrays.asList(10, 20, 320, 240), Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height));
        ShadowVideoView video = shadowOf(view);
        // The view plays the cached copy, named by the hash of the URL.
        assertTrue(video.getVideoPath().endsWith(com.allatra.service.Helper.getHash(base + "/lesson.mp4")));

        // The device prepares the video.
        video.setDuration(900);
        MediaPlayer mediaPlayer = new MediaPlayer();
        // Prepared twice, yet the load callback is answered only once.
        video.getOnPreparedListener().onPrepared(mediaPlayer);
        video.getOnPreparedListener().onPrepared(mediaPlayer);
        page.pump();
        assertEquals(Arrays.asList("[0]"), page.answers(1));

        page.js.play(player(id, ""));
        page.advance(300);
        assertTrue(view.isPlaying());
        // With a 250 ms interval, 300 ms give one progress answer: position 0 and duration 900.
        assertEquals(Arrays.asList("[0,900]"), page.answers(3));
        page.js.hide(player(id, ""));
        page.js.setVolume(player(id, ",volume:90"));
        page.pump();
        assertEquals(View.GONE, view.getVisibility());
        page.js.unhide(player(id, ""));
        page.js.playSeek(player(id, ",start:300,end:600"));
        page.advance(300);
        assertEquals(View.VISIBLE, view.getVisibility());
        // After the seek to 300, the progress answer starts there.
        assertEquals("[300,900]", page.answers(3).get(1));
        // The end of the clip is reported once per play.
        video.getOnCompletionListener().onCompletion(mediaPlayer);
        video.getOnCompletionListener().onCompletion(mediaPlayer);
        page.js.pause(player(id, ""));
        page.pump();
        assertFalse(view.isPlaying());
        // Two errors from the early plays, then a single [0] for both completions.
        assertEquals(Arrays.asList("[101]", "[101]", "[0]"), page.answers(2));

        page.js.release(player(id, ""));
        page.pump();
        // Release takes the view out of the layout.
        assertNull(child(page, VideoView.class));
    }

    @Test
    public void padFitsEachVideoAndASeekPausesAtItsOwnEnd() throws Exception {
        MediaPage page = new MediaPage();
        // The frames are registered before the players load, and they decide each video's shape.
        frame(page, "/lesson.mp4", 1280, 720);
        frame(page, "/intro.mp4", 480, 640);
        int id = page.js.createPlayer("{playerType:'VideoPlayer',url:'" + base + "/lesson.mp4',left:10,top:20,"
                + "width:320,height:240,zOrder:1,displayMode:'pad',loadFinishCallback:1,finishCallback:2}");
        VideoView view = loaded(page, "/lesson.mp4");
        // 1280x720 is 16:9, so at the full 320 width it is 180 high; (240 - 180) / 2 = 30 is added
        // to the top of 20.
        assertEquals(Arrays.asList(10, 50, 320, 180), box(view));
        page.js.loadPlayer(player(id, ",url:'" + base + "/intro.mp4',loadFinishCallback:11,finishCallback:12"));
        // Loading a new URL reuses the same VideoView.
        assertTrue(view == loaded(page, "/intro.mp4"));
        // 480x640 is 3:4, so at the full 240 height it is 180 wide; (320 - 180) / 2 = 70 is added
        // to the left of 10.
        assertEquals(Arrays.asList(80, 20, 180, 240), box(view));
        // A seek's volume before the video is prepared is not set.
        page.js.playSeek(player(id, ",start:0,end:300,volume:50"));
        page.pump();
        shadowOf(view).getOnPreparedListener().onPrepared(new MediaPlayer());

        // The clip has gone past its end when the check comes round: it is paused there all the same.
        page.js.playSeek(player(id, ",start:100,end:400"));
        page.advance(100);
        assertTrue(view.isPlaying());
        // Jumps past the seek's end of 400 before the next check, 100 ms later.
        view.seekTo(480);
        page.advance(100);
        assertFalse(view.isPlaying());
        // The finish answer goes to callback 12, the one loadPlayer gave.
        assertEquals(Arrays.asList("[0]"), page.answers(12));
        // A seek replaced by another, or stopped, no longer pauses what plays later.
        page.js.playSeek(player(id, ",start:500,end:800"));
        page.js.playSeek(player(id, ",start:0,end:700"));
        // Both seeks and then stop come before play, so no end at 800 or 700 is left to pause at
        // 750.
        page.js.stop(player(id, ""));
        page.js.play(player(id, ""));
        page.pump();
        view.seekTo(750);
        page.advance(200);
        assertTrue(view.isPlaying());
    }

    /** The first frame the device reads from the cached video at path. */
    private void frame(MediaPage page, String path, int width, int height) {
        // Keyed by the absolute path of the cached file the player downloads to, with the frame at
        // time 1.
        ShadowMediaMetadataRetriever.addFrame(new File(Utils.getAvailableCacheDir(page.activity).file,
                Helper.getHash(base + path)).getAbsolutePath(), 1, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    /** The video view, once it shows the video at path. */
    private VideoView loaded(MediaPage page, String path) throws InterruptedException {
        // Polls up to 500 times with 20 ms sleeps, about 10 s, while the download completes.
        for (int i = 0; i < 500; i++, Thread.sleep(20)) {
            page.pump();
            VideoView view = child(page, VideoView.class);
            // Checking the path, not just the view, tells a reloaded view from one still showing
            // the earlier video.
            if (view != null && shadowOf(view).getVideoPath().endsWith(Helper.getHash(base + path))) {
                return view;
            }
        }
        throw new AssertionError(path + " not loaded");
    }

    private static List<Integer> box(View view) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        return Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height);
    }

    /**
     * Spid1015 makes R.string.spid read 1015, which brings up the GLSurfaceView_SDL player.
     */
    @Test
    @Config(shadows = Spid1015.class)
    public void spid1015PlaysThroughTheFfmpegPlayer() throws Exception {
        MediaPage page = new MediaPage();
        int id = page.js.createPlayer("{playerType:'VideoPlayer',url:'" + base + "/intro.mp4',left:10,top:20,"
                + "width:320,height:240,zOrder:0,displayMode:'center_horizontal',loadFinishCallback:1,finishCallback:2}");
        assertEquals("[0]", page.await(1));
        GLSurfaceView_SDL surface = child(page, GLSurfaceView_SDL.class);
        ViewGroup root = page.activity.findViewById(R.id.webviewRoot);
        // Beneath the page (zOrder 0), centred horizontally at top 20.
        assertEquals(0, root.indexOfChild(surface));
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) surface.getLayoutParams();
        // center_horizontal sets the CENTER_HORIZONTAL rule instead of a left margin.
        assertEquals(RelativeLayout.TRUE, lp.getRules()[RelativeLayout.CENTER_HORIZONTAL]);
        assertEquals(Arrays.asList(20, 320, 240), Arrays.asList(lp.topMargin, lp.width, lp.height));

        page.js.play(player(id, ""));
        page.js.hide(player(id, ""));
        page.js.playSeek(player(id, ",start:0,end:300"));
        page.pump();
        // hide leaves the surface GONE even though playSeek came after it.
        assertEquals(View.GONE, surface.getVisibility());
        // A new video gets a new surface; one the server doesn't have is an error to the new callback.
        page.js.loadPlayer(player(id, ",url:'" + base + "/lesson.mp4',loadFinishCallback:11,finishCallback:12"));
        assertEquals("[0]", page.await(11));
        assertNotNull(child(page, GLSurfaceView_SDL.class));
        // The first surface is replaced, not reused.
        assertTrue(surface != child(page, GLSurfaceView_SDL.class));
        page.js.loadPlayer(player(id, ",url:'" + base + "/missing.mp4',loadFinishCallback:21,finishCallback:22"));
        // The server has no /missing.mp4, so the load answers [1] on the new callback 21.
        assertEquals("[1]", page.await(21));

        page.js.release(player(id, ""));
        page.pump();
        // Release removes the newer surface as well.
        assertNull(child(page, GLSurfaceView_SDL.class));
    }
}
