package com.allatra.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.allatra.AppRun;
import com.allatra.WIGActivity;
import com.allatra.helper.Utils;
import com.allatra.platformapi.JavaBridge;
import com.allatra.service.Helper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J7 network and J8 cache, against a web server on 127.0.0.1 started here. */
@RunWith(RobolectricTestRunner.class)
public class NetworkCacheTest {

    private HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> received = new ConcurrentHashMap<>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private WIGActivity activity;
    private JavaBridge.JavaScriptInterface bridge;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            received.put(path, ex.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            hits.merge(path, 1, Integer::sum);
            byte[] body = bodies.containsKey(path) ? bodies.get(path) : "missing".getBytes();
            ex.sendResponseHeaders(bodies.containsKey(path) ? 200 : 404, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        activity = AppRun.start();
        bridge = AppRun.bridge(activity);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String req(String path, int callback, Object... more) throws Exception {
        JSONObject json = new JSONObject().put("url", url(path)).put("resultCallback", callback);
        for (int i = 0; i < more.length; i += 2) {
            json.put((String) more[i], more[i + 1]);
        }
        return json.toString();
    }

    private File cached(String path) {
        return Utils.getFileFromCache(activity, Helper.getHash(url(path))).file;
    }

    private byte[] read(String uri) throws Exception {
        InputStream in = activity.getContentResolver().openInputStream(Uri.parse(uri));
        return in.readAllBytes();
    }

    @Test
    public void networkJobAnswersThePage() throws Exception {
        bodies.put("/lesson.json", "{\"words\":[\"apple\",\"pear\"]}".getBytes());
        bodies.put("/note.txt", "two\n  lines".getBytes());
        bodies.put("/audio.mp3", new byte[] {1, 2, 3, 4});
        bodies.put("/pic.png", new byte[] {(byte) 0x89, 'P', 'N', 'G', 9});
        bodies.put("/save", "{\"saved\":2}".getBytes());
        bodies.put("/upload", "{\"parts\":2}".getBytes());

        bridge.getJSON(req("/lesson.json", 1));
        JSONArray answer = Answers.of(activity, 1);
        assertEquals("pear", answer.getJSONObject(0).getJSONArray("words").getString(1));
        assertEquals(0, answer.getInt(1));
        bridge.networkGetString(req("/note.txt", 2));
        assertEquals("two lines", Answers.of(activity, 2).getString(0));
        bridge.getFile(req("/audio.mp3", 3));
        String saved = Answers.of(activity, 3).getString(0);
        assertEquals(cached("/audio.mp3").getAbsolutePath(), saved);
        assertArrayEquals(bodies.get("/audio.mp3"), Files.readAllBytes(cached("/audio.mp3").toPath()));

        bridge.getImage(req("/pic.png", 4));
        String uri = Answers.of(activity, 4).getString(0);
        assertEquals("content://com.allatra.qoocotalk1115" + cached("/pic.png").getAbsolutePath(), uri);
        assertArrayEquals(bodies.get("/pic.png"), read(uri));

        bridge.sendJSON(req("/save", 5, "jsonToSend", "user=7&score=90"));
        assertEquals(2, Answers.of(activity, 5).getJSONObject(0).getInt("saved"));
        assertEquals("application/x-www-form-urlencoded\nuser=7&score=90", received.get("/save"));

        JSONObject parts = new JSONObject().put("boundary", "XyZ").put("parts", new JSONArray()
                .put(new JSONObject().put("name", "lesson").put("value", "12"))
                .put(new JSONObject().put("name", "voice").put("value", "AAEC").put("encoding", "base64")
                        .put("filename", "v.bin")));
        bridge.sendMultipartData(req("/upload", 6, "json", parts.toString()));
        assertEquals(2, Answers.of(activity, 6).getJSONObject(0).getInt("parts"));
        assertEquals("multipart/form-data; boundary=XyZ\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"lesson\"\r\n\r\n12\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"voice\"; filename=\"v.bin\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n\u0000\u0001\u0002\r\n--XyZ--\r\n", received.get("/upload"));

        bridge.isConnected("{\"resultCallback\":7}");
        assertTrue(Answers.of(activity, 7).getBoolean(0));
    }

    @Test
    public void downloadsComeFromTheDiskCacheUnlessSkipCached() throws Exception {
        bodies.put("/words.json", "{\"v\":1}".getBytes());
        bodies.put("/pic.png", new byte[] {1});
        bridge.getJSON(req("/words.json", 1));
        assertEquals(1, Answers.of(activity, 1).getJSONObject(0).getInt("v"));
        bridge.getImage(req("/pic.png", 2));
        String uri = Answers.of(activity, 2).getString(0);

        bodies.put("/words.json", "{\"v\":2}".getBytes());
        bodies.put("/pic.png", new byte[] {2, 2});
        bridge.networkGetString(req("/words.json", 3));
        assertEquals("{\"v\":1}", Answers.of(activity, 3).getString(0));
        bridge.getImage(req("/pic.png", 4));
        assertEquals(uri, Answers.of(activity, 4).getString(0));
        assertArrayEquals(new byte[] {1}, read(uri));
        assertEquals(1, (int) hits.get("/words.json"));
        assertEquals(1, (int) hits.get("/pic.png"));

        bridge.getJSON(req("/words.json", 5, "skipCached", true));
        assertEquals(2, Answers.of(activity, 5).getJSONObject(0).getInt("v"));
        // skipCached on an image downloads it again into the cached file the provider serves
        bridge.getImage(req("/pic.png", 6, "skipCached", true));
        assertEquals(uri, Answers.of(activity, 6).getString(0));
        assertArrayEquals(new byte[] {2, 2}, read(uri));
    }

    @Test
    public void failedRequestsAnswerTheUrlWithErrorOne() throws Exception {
        bodies.put("/empty", new byte[0]);
        String gone = "[" + JSONObject.quote(url("/gone")) + ",1]";
        bridge.getJSON(req("/gone", 1));
        assertEquals(gone, Answers.of(activity, 1).toString());
        bridge.networkGetString(req("/gone", 2, "skipCached", true));
        assertEquals(gone, Answers.of(activity, 2).toString());
        bridge.getFile(req("/gone", 3));
        assertEquals(gone, Answers.of(activity, 3).toString());
        bridge.sendMultipartData(req("/gone", 4, "json", "{\"boundary\":\"b\",\"parts\":[]}"));
        assertEquals(gone, Answers.of(activity, 4).toString());
        bridge.getImage(req("/gone", 5));
        assertEquals("[\"\",1]", Answers.of(activity, 5).toString());
        bridge.getJSON(req("/empty", 6));
        assertEquals(1, Answers.of(activity, 6).getInt(1));
        assertFalse(cached("/empty").exists());
        bridge.getJSON("{\"url\":\"no host here\",\"resultCallback\":8}");
        assertEquals("[\"no host here\",1]", Answers.of(activity, 8).toString());

        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        bridge.isConnected("{\"resultCallback\":9}");
        assertFalse(Answers.of(activity, 9).getBoolean(0));
    }

    @Test
    public void providerServesOnlyCachedFilesForReading() throws Exception {
        bodies.put("/pic.png", new byte[] {5, 6});
        bridge.getImage(req("/pic.png", 1));
        String uri = Answers.of(activity, 1).getString(0);
        File prefs = new File(activity.getFilesDir(), "secret.txt");
        Files.write(prefs.toPath(), new byte[] {1});
        String[] refused = {
                "content://com.allatra.qoocotalk1115" + prefs.getAbsolutePath(),
                "content://com.allatra.qoocotalk1115" + activity.getCacheDir() + "/../files/secret.txt",
                uri + "-not-there"};
        for (String wrong : refused) {
            try {
                read(wrong);
                fail(wrong);
            } catch (FileNotFoundException expected) {
            }
        }
        try {
            activity.getContentResolver().openFileDescriptor(Uri.parse(uri), "w");
            fail("opened for writing");
        } catch (FileNotFoundException expected) {
        }
        assertArrayEquals(new byte[] {5, 6}, read(uri));
    }

    @Test
    public void cacheJobReplacesDeletesOpensAndClears() throws Exception {
        bodies.put("/note.txt", "from server".getBytes());
        bodies.put("/sheet.pdf", "%PDF".getBytes());
        File source = new File(activity.getFilesDir(), "recorded.txt");
        Files.write(source.toPath(), "from page".getBytes());
        bridge.replaceCachedFile(req("/note.txt", 1, "filePath", source.getPath(), "deleteSource", true));
        assertEquals("[" + JSONObject.quote(cached("/note.txt").getPath()) + ",0]", Answers.of(activity, 1).toString());
        assertFalse(source.exists());
        bridge.networkGetString(req("/note.txt", 2));
        assertEquals("from page", Answers.of(activity, 2).getString(0));
        assertNull(hits.get("/note.txt"));

        bridge.deleteCachedItem(req("/note.txt", 3));
        assertFalse(cached("/note.txt").exists());
        bridge.networkGetString(req("/note.txt", 4));
        assertEquals("from server", Answers.of(activity, 4).getString(0));

        bridge.getFile(req("/sheet.pdf", 5));
        Answers.of(activity, 5);
        File sheet = cached("/sheet.pdf");
        bridge.openCachedFile(new JSONObject().put("url", url("/sheet.pdf")).put("fileName", "report.pdf")
                .put("type", "pdf").toString());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(new File(sheet.getParentFile(), "report.pdf"), new File(view.getData().getPath()));
        assertFalse(sheet.exists());

        bridge.updateOrInsert("{\"resultCallback\":6,\"table\":\"t\",\"executeSQLs\":[\"CREATE TABLE t (k TEXT)\"],"
                + "\"dbFields\":{\"k\":\"json.k\"},\"data\":[{\"k\":\"a\"}]}");
        assertEquals(0, Answers.of(activity, 6).getInt(0));
        bridge.clearCache("{\"resultCallback\":7}");
        assertEquals(0, Answers.of(activity, 7).length());
        assertEquals(0, activity.getExternalCacheDir().list().length + activity.getCacheDir().list().length);
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
        bridge.selectSQL("{\"resultCallback\":8,\"sql\":\"SELECT k FROM t\"}");
        assertEquals(1, Answers.of(activity, 8).getInt(1));
    }

    @Test
    public void cacheCallsLeaveThingsAloneOnBadInput() throws Exception {
        bodies.put("/sheet.pdf", "%PDF".getBytes());
        bridge.getFile(req("/sheet.pdf", 1));
        Answers.of(activity, 1);
        File missing = new File(activity.getFilesDir(), "never-recorded.txt");
        bridge.replaceCachedFile(req("/other", 2, "filePath", missing.getPath()));
        assertEquals(1, Answers.of(activity, 2).getInt(1));
        bridge.openCachedFile(new JSONObject().put("url", url("/sheet.pdf")).put("fileName", "../../x.pdf")
                .put("type", "pdf").toString());
        bridge.openCachedFile(new JSONObject().put("url", url("/never")).put("fileName", "y.pdf")
                .put("type", "pdf").toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(cached("/sheet.pdf").exists());
    }
}
