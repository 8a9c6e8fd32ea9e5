/*
 * Records every javascript: URL the app's WebView loads while the main looper runs one task at a
 * time, so the page's answers can be read back in order. Only the shadow's latest loaded URL is
 * visible, so each task is followed by a check that adds a new URL to urls. pump, advance and
 * await drive the looper and record as they go, and answers pulls one callback's payloads out of
 * that list. Static helpers start a loopback HTTP server that serves a map of files, and build 8
 * kHz 16-bit audio as raw samples, WAV bytes or .bv bytes.
 */
package com.allatra;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.allatra.platformapi.JavaBridge;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.shadows.ShadowPausedLooper;

/**
 * Test helper: the app started as the phone starts it, its javaBridge, and every javascript: URL the
 * WebView loads (the main looper is run task by task, so no answer is missed). Also a local HTTP server
 * and the audio the tests feed.
 */
final class MediaPage {
    final WIGActivity activity = AppRun.start();
    final JavaBridge.JavaScriptInterface js = AppRun.bridge(activity);
    final List<String> urls = new ArrayList<String>();
    private final ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
    /**
     * The URL already loaded when the helper is built, so record adds only loads that come after
     * construction.
     */
    private String last = shadowOf(activity.getView()).getLastLoadedUrl();

    /** Runs the main-thread tasks that are due, one at a time. */
    void pump() {
        record();
        // Tasks run one by one rather than idling in a single call, because two loads inside one
        // idle would leave only the second visible.
        while (!looper.isIdle()) {
            runOne();
        }
    }

    /** Moves the clock on by ms, running each task as it falls due. */
    void advance(long ms) {
        // The end time is fixed before pump, so tasks that pump runs count against the requested
        // ms and do not push the end back.
        long end = SystemClock.uptimeMillis() + ms;
        pump();
        // A next-task time of 0 means nothing is scheduled. Otherwise every task due at or before
        // end runs singly. For example, at uptime 1000, advance(500) runs tasks set for 1200 and
        // 1400 and leaves one set for 1600.
        for (long next; (next = looper.getNextScheduledTaskTime().toMillis()) != 0 && next <= end; ) {
            runOne();
        }
        // Idles for whatever is left so the clock ends at end. Math.max keeps the Duration from
        // going negative when tasks already carried the clock past it.
        looper.idleFor(Duration.ofMillis(Math.max(0, end - SystemClock.uptimeMillis())));
        // Runs any tasks that became due during the final idle.
        pump();
    }

    private void runOne() {
        looper.runOneTask();
        record();
    }

    /**
     * Called after every task. It adds the last loaded URL only when it is not the one stored in
     * last, so a URL is listed once per change.
     */
    private void record() {
        String url = shadowOf(activity.getView()).getLastLoadedUrl();
        if (url != last) {
            urls.add(last = url);
        }
    }

    /** The answers given to callback so far: the text inside resultForCallback(callback, ...). */
    List<String> answers(int callback) {
        // Only exact callback numbers match, because the comma ends the prefix: callback 4 does
        // not pick up answers to 40.
        String prefix = "javascript:NativeBridge.resultForCallback(" + callback + ",";
        List<String> answers = new ArrayList<String>();
        for (String url : urls) {
            if (url.startsWith(prefix)) {
                // Drops the prefix and the closing parenthesis, then trims.
                // "javascript:NativeBridge.resultForCallback(4, [1])" gives "[1]".
                answers.add(url.substring(prefix.length(), url.length() - 1).trim());
            }
        }
        return answers;
    }

    /** Waits (real time, at most 10 s) for the count-th answer to callback, running the main thread. */
    String await(int callback, int count) throws InterruptedException {
        // Polls in real time every 10 ms, because answers may be posted to the main looper from
        // other threads. Each pass drains the looper before counting.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            pump();
            if (answers(callback).size() >= count) {
                // count is 1-based: await(cb, 2) returns the second answer to cb.
                return answers(callback).get(count - 1);
            }
        }
        // fail throws, so the null below is never returned. The message lists every recorded URL
        // to help find the answer that went elsewhere.
        fail("no answer " + count + " to callback " + callback + " in " + urls);
        return null;
    }

    String await(int callback) throws InterruptedException {
        return await(callback, 1);
    }

    /** An HTTP server on 127.0.0.1 serving files (path -> bytes); counts the requests per path. */
    static HttpServer serve(final Map<String, byte[]> files, final Map<String, AtomicInteger> hits) throws IOException {
        // Port 0 lets the system pick a free port. base reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The request is counted before the lookup, so requests for absent paths are counted
            // too.
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            byte[] body = files.get(path);
            // A length of -1 sends a 404 with no body. Otherwise the body length is declared
            // before the bytes are written.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Same as the two-map form, but the hit counts go to a map the caller never sees.
     */
    static HttpServer serve(Map<String, byte[]> files) throws IOException {
        return serve(files, new ConcurrentHashMap<String, AtomicInteger>());
    }

    static String base(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** 16-bit samples at 8 kHz: a 440 Hz tone of the amplitude for toneMs, then silence. */
    static short[] tone(int amplitude, int toneMs, int silenceMs) {
        // 8000 samples per second is 8 per millisecond, so tone(1000, 100, 50) gives 1200 samples:
        // 800 of tone, then 400 zeros left by the array's default.
        short[] samples = new short[(toneMs + silenceMs) * 8];
        for (int i = 0; i < toneMs * 8; i++) {
            samples[i] = (short) (amplitude * Math.sin(i * 2 * Math.PI * 440 / 8000));
        }
        return samples;
    }

    /** A WAV file (PCM, 8 kHz, mono, 16-bit) of the samples. */
    static byte[] wav(short[] samples) {
        // The header is 44 bytes and each sample adds 2. All fields are little-endian, as WAV
        // requires.
        ByteBuffer wav = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8, which is 36 plus the data bytes. The fmt chunk
        // gives PCM format 1, one channel, 8000 Hz, 16000 bytes per second (8000 × 2), a 2-byte
        // block and 16 bits.
        wav.put("RIFF".getBytes()).putInt(36 + samples.length * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(samples.length * 2);
        // The short view starts at the buffer's current position, just after the header, and keeps
        // the buffer's little-endian order.
        wav.asShortBuffer().put(samples);
        return wav.array();
    }

    /** A .bv file holding PCM: the header byte 1, three zero bytes, then the samples. */
    static byte[] bv(short[] samples) {
        ByteArrayOutputStream bv = new ByteArrayOutputStream();
        bv.write(1);
        bv.write(0);
        bv.write(0);
        bv.write(0);
        byte[] pcm = new byte[samples.length * 2];
        // Samples are written little-endian, two bytes each, after the four header bytes.
        ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples);
        bv.write(pcm, 0, pcm.length);
        return bv.toByteArray();
    }
}
