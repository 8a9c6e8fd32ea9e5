/*
 * Runs the page's audio players against a local HTTP server from MediaPage, which serves fixed
 * byte arrays and counts requests per path in hits. Robolectric's MediaPlayer is set to report
 * 1000 ms for every source, so progress and finish callbacks can be timed, while .bv files go
 * through BVPlayer. Tests read callback answers through MediaPage and reach the players' private
 * fields by reflection with SpeechTest.field. The hit counts show that a sound is downloaded once
 * and then played from the cache.
 */
package com.allatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.media.MediaPlayer;

import com.allatra.helper.Utils;
import com.allatra.platformapi.BVPlayer;
import com.allatra.platformapi.JavaBridge;
import com.allatra.service.Helper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** J11: the page's audio players (MediaPlayer, BVPlayer for .bv) and qasarBridge's sound players. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    /**
     * Concurrent, since the server counts requests on its own threads while the test reads the
     * counts.
     */
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // The device's decoder: every source plays 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The contents don't matter, since the shadow decoder decides the duration; only the sizes
        // are checked, in waitForCached.
        files.put("/hello.mp3", new byte[3000]);
        files.put("/bye.mp3", new byte[2000]);
        files.put("/answer.bv", MediaPage.bv(MediaPage.tone(6000, 1500, 500)));
        server = MediaPage.serve(files, hits);
        base = MediaPage.base(server);
    }

    @After
    public void tearDown() {
        // Stops the server after each test so its port is freed.
        server.stop(0);
    }

    private static String player(int id) {
        // An object literal with unquoted keys and single quotes, the form the tests send to every
        // bridge call.
        return "{playerType:'AudioPlayer',playerId:" + id + "}";
    }

    @Test
    public void audioPlayersLoadPlayReportProgressAndFinish() throws Exception {
        MediaPage page = new MediaPage();
        int mp3 = page.js.createPlayer("{playerType:'AudioPlayer',url:'" + base + "/hello.mp3',"
                + "loadFinishCallback:1,finishCallback:2,progressCallback:3,progressInterval:200}");
        int bv = page.js.createPlayer("{playerType:'AudioPlayer',url:'" + base + "/answer.bv',"
                + "loadFinishCallback:11,finishCallback:12,progressCallback:13}");
        // A page-relative name resolves into the app's assets, where no such sound ships.
        int missing = page.js.createPlayer("{playerType:'AudioPlayer',url:'sounds/none.mp3',"
                + "loadFinishCallback:21,finishCallback:22}");
        // Each load answers on its own callback id: 0 for both downloaded files, 100 for the asset
        // that isn't there.
        assertEquals("[0]", page.await(1));
        assertEquals("[0]", page.await(11));
        assertEquals("[100]", page.await(21));

        page.js.play(player(mp3));
        page.js.play(player(bv));
        page.js.play(player(missing));
        page.advance(1100);
        // With a 200 ms interval and a 1000 ms source, reports come at 200 to 800; none comes at
        // 1000, because by then the player has finished and reported once on callback 2.
        assertEquals(Arrays.asList("[200,1000]", "[400,1000]", "[600,1000]", "[800,1000]"), page.answers(3));
        assertEquals(Arrays.asList("[0]"), page.answers(2));
        // The .bv file is PCM: (4 + 2 * 16000 bytes) -> 16000 samples at 8 kHz.
        assertEquals("[0,2000]", page.answers(13).get(0));
        // The missing sound still gets a finish callback, with 101.
        assertEquals(Arrays.asList("[101]"), page.answers(22));
        page.js.release(player(missing));

        // Paused by the page, nothing moves; resumed, it goes on; stopped, it starts again from 0.
        page.js.play(player(mp3));
        page.advance(450);
        page.js.pauseAllAudio();
        // The count before the pause; the same count 500 ms later shows that no progress reports
        // fire while paused.
        int reports = page.answers(3).size();
        int paused = position(page);
        page.advance(500);
        assertEquals(reports, page.answers(3).size());
        page.js.resumeAllAudio();
        page.advance(250);
        assertTrue(position(page) > paused);
        page.js.stopAllAudio();
        page.js.play(player(mp3));
        page.advance(250);
        // After a stop, play starts again from 0, so 250 ms in, the position can't exceed 250.
        assertTrue(position(page) <= 250);
        page.js.release(player(mp3));
        page.advance(1000);
        // Released before its end, the player never sends a second finish callback.
        assertEquals(1, page.answers(2).size());
        // Every play of hello.mp3 in this test used the one download.
        assertEquals(1, hits.get("/hello.mp3").get());
    }

    @Test
    public void bvPlayerPausesInTheBackgroundAndGivesWayToTheNextLoad() throws Exception {
        MediaPage page = new MediaPage();
        int id = page.js.createPlayer("{playerType:'AudioPlayer',url:'" + base + "/answer.bv',loadFinishCallback:1,finishCallback:2}");
        int other = page.js.createPlayer("{playerType:'AudioPlayer',url:'" + base + "/answer.bv',loadFinishCallback:3,finishCallback:4}");
        assertEquals("[0]", page.await(1));
        assertEquals("[0]", page.await(3));
        page.js.play(player(id));
        // Runs the work the play call posted, so the BVPlayer has started before it is checked.
        page.pump();
        BVPlayer first = bvPlayer(id);
        assertTrue(first.isPlaying());
        // The app goes to the background, and the page pauses too; back in front, it plays again.
        page.js.pauseAllAudio();
        assertFalse(first.isPlaying());
        page.js.pause(player(id));
        page.pump();
        assertFalse(first.isPlaying());
        page.js.resumeAllAudio();
        // resumeAllAudio plays it again, even though the page paused it while all audio was
        // paused.
        assertTrue(first.isPlaying());

        // The next .bv file ends the playing one; the next sound is no .bv.
        page.js.loadPlayer(player(id).replace("}", ",url:'" + base + "/answer.bv',loadFinishCallback:11,finishCallback:12}"));
        assertEquals("[0]", page.await(11));
        assertFalse(first.isPlaying());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, SpeechTest.field(first, "track", AudioTrack.class).getState());
        page.js.loadPlayer(player(id).replace("}", ",url:'sounds/none.mp3',loadFinishCallback:21,finishCallback:22}"));
        assertEquals("[100]", page.await(21));

        // Released, each player frees its MediaPlayer, a .bv player too.
        MediaPlayer[] mediaPlayers = {SpeechTest.field(audioPlayer(id), "mPlayer", MediaPlayer.class),
                SpeechTest.field(audioPlayer(other), "mPlayer", MediaPlayer.class)};
        page.js.release(player(id));
        page.js.release(player(other));
        page.pump();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayers[0]).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayers[1]).getState());

        // An https address is fetched, not looked for in the assets: from a closed port, a network error (1).
        int closed;
        // Binds a free port and closes it at once, so nothing is listening there when the request
        // is made.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        page.js.createPlayer("{playerType:'AudioPlayer',url:'https://127.0.0.1:" + closed + "/hello.mp3',loadFinishCallback:31,finishCallback:32}");
        assertEquals("[1]", page.await(31));
    }

    private static Object audioPlayer(int id) throws ReflectiveOperationException {
        // Players are held in JavaBridge's audioPlayerMap, keyed by the id createPlayer returned.
        return SpeechTest.field(JavaBridge.getLastInstance(), "audioPlayerMap", Map.class).get(id);
    }

    private static BVPlayer bvPlayer(int id) throws ReflectiveOperationException {
        return SpeechTest.field(audioPlayer(id), "bvPlayer", BVPlayer.class);
    }

    /** The position in the last progress report of the mp3 player. */
    private static int position(MediaPage page) {
        String last = page.answers(3).get(page.answers(3).size() - 1);
        // Parses the position out of a report "[pos,duration]": "[400,1000]" gives 400.
        return Integer.parseInt(last.substring(1, last.indexOf(',')));
    }

    @Test
    public void qasarBridgePlaysSoundsFromTheCache() throws Exception {
        MediaPage page = new MediaPage();
        WIGActivity.JavascriptInterface qasar =
                (WIGActivity.JavascriptInterface) shadowOf(page.activity.getView()).getJavascriptInterface("qasarBridge");
        qasar.playStart(base + "/hello.mp3");
        qasar.bgPlayStart(base + "/bye.mp3");
        waitForCached(page, base + "/hello.mp3", 3000);
        waitForCached(page, base + "/bye.mp3", 2000);
        // Polls up to 100 times at 20 ms, pumping posted work each time, until both players run;
        // the downloads happen off the test thread.
        for (int i = 0; i < 100 && !(qasar.player.isPlaying() && qasar.bgPlayer.isPlaying()); i++) {
            Thread.sleep(20);
            page.pump();
        }
        // 1100 ms passes the 1000 ms each source lasts, so both players finish and tell the page
        // to stop its playing instance.
        page.advance(1100);
        assertTrue(page.urls.contains("javascript:playAudioCommand.playingInstance.stop();"));
        assertTrue(page.urls.contains("javascript:playBackgroundAudioCommand.playingInstance.stop();"));

        // Played again from the cache: no second download; stopped before its end, it doesn't finish.
        page.urls.clear();
        qasar.playStart(base + "/hello.mp3");
        // Stops waiting once the player plays or the page gets any URL.
        for (int i = 0; i < 100 && page.urls.isEmpty() && !qasar.player.isPlaying(); i++) {
            Thread.sleep(20);
            page.pump();
        }
        assertTrue(qasar.player.isPlaying());
        qasar.playStop();
        page.advance(1100);
        // No URL after 1100 ms: a player stopped with playStop sends no stop command.
        assertTrue(page.urls.isEmpty());
        assertEquals(1, hits.get("/hello.mp3").get());
    }

    private static void waitForCached(MediaPage page, String url, int length) throws InterruptedException {
        // The cached file is named by Helper.getHash of the URL, inside the cache dir that
        // Utils.getAvailableCacheDir picks.
        File file = new File(Utils.getAvailableCacheDir(page.activity).file, Helper.getHash(url));
        // Waits up to 500 × 20 ms, about 10 s, for the file to reach its full length, since a
        // partly written file is shorter.
        for (int i = 0; i < 500 && file.length() != length; i++) {
            Thread.sleep(20);
            page.pump();
        }
        assertEquals(length, file.length());
    }
}
