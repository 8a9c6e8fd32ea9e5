/*
 * Gives the drawing-layer tests control of app start-up and of the Director's clock, plus
 * fixtures: blank PNGs, a small vector file, extra page assets and a local HTTP server. start()
 * and release() both reach into the Director's static singleton by reflection, so every test that
 * calls start() must call release() when it ends. waitFor() is how tests wait on image work that
 * completes off the main thread and reports back through the main looper.
 */
package com.allatra.platformapi.drawingapi;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.allatra.AppRun;
import com.allatra.WIGActivity;
import com.allatra.director.Director;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test helper for the drawing layer: the app's start with the Director's clock in the test's hands, and test data. */
final class DrawRun {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private DrawRun() {
    }

    /**
     * Starts the app with a fresh Director. With manualTicks the Director's timer is never started, so the test
     * drives every tick with Director.update(dt).
     */
    static WIGActivity start(boolean manualTicks) throws Exception {
        // Clearing the singleton first makes Director.getInstance() below act on a new Director,
        // not one left by an earlier test; the flag must be set before AppRun.start() so the app
        // finds the Director already marked as started.
        release();
        if (manualTicks) {
            Field started = Director.class.getDeclaredField("_isStarted");
            started.setAccessible(true);
            started.set(Director.getInstance(), true);
        }
        return AppRun.start();
    }

    /** Drops the test's Director, so later starts get one with its own timer again. */
    static void release() throws Exception {
        Field instance = Director.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        // The field is static, so the target object passed to set is null.
        instance.set(null, null);
    }

    static MotionEvent touch(int action, float x, float y) {
        // Down time and event time are both the current uptime, as for a gesture's first event;
        // meta state is 0.
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /** Idles the main looper (and waits for background work) until the condition holds, for at most 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Reaching the time limit does not throw; the loop just stops, and callers assert the
        // condition afterwards so a timeout shows up as a failed assertion. The final idle runs
        // anything posted after the last check.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            AppRun.idle();
            // The 20 ms pause lets download and decode work on other threads move on between
            // idles.
            Thread.sleep(20);
        }
        AppRun.idle();
    }

    /** A w x h PNG. */
    static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The pixels stay zero, fully transparent; only the width and height matter, since tests
        // read them back from the onDrawn callback.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB),
                "png", out);
        return out.toByteArray();
    }

    /**
     * A .bin vector file of 40 x 20: one closed triangle path, one paint filled with the given colour, and the
     * commands save, save(flags 31), drawPath, restore.
     */
    static byte[] bin(int color) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        // DataOutputStream writes big-endian; the header's last two ints are the 40 x 20 size that
        // onDrawn callbacks report for this file.
        for (int h : new int[] {0, 4, 0, 1, 1, 0, 0, 0, 40, 20}) {
            o.writeInt(h);
        }
        o.writeByte(52); o.writeInt(0); o.writeByte(1); o.writeInt(-1);
        o.writeByte(52); o.writeInt(0); o.writeByte(7); o.writeFloat(0); o.writeFloat(0);
        o.writeByte(52); o.writeInt(0); o.writeByte(9); o.writeFloat(40); o.writeFloat(0);
        o.writeByte(52); o.writeInt(0); o.writeByte(9); o.writeFloat(20); o.writeFloat(20);
        o.writeByte(52); o.writeInt(0); o.writeByte(13);
        o.writeByte(51); o.writeInt(0); o.writeByte(1); o.writeInt(-1);
        // The colour goes out as the raw ARGB int, so 0xFFFF0000 is written as a negative int; a
        // page's replaceColors key for it is the unsigned 4294901760.
        o.writeByte(51); o.writeInt(0); o.writeByte(16); o.writeInt(color);
        o.writeByte(51); o.writeInt(0); o.writeByte(18); o.writeByte(107);
        o.writeByte(50); o.writeInt(0); o.writeByte(2);
        o.writeByte(50); o.writeInt(0); o.writeByte(6); o.writeInt(31);
        o.writeByte(50); o.writeInt(0); o.writeByte(4); o.writeInt(0); o.writeInt(0);
        o.writeByte(50); o.writeInt(0); o.writeByte(3);
        o.flush();
        return bytes.toByteArray();
    }

    /** Adds files under the page's asset folder (cloudapp/plugins/qtw2.0/) through an extra asset path. */
    static void addPageAssets(WIGActivity activity, Map<String, byte[]> files) throws Exception {
        // Keys in files are relative to the page folder, so "img/a.png" becomes the entry
        // assets/cloudapp/plugins/qtw2.0/img/a.png. The zip is a temp file deleted when the JVM
        // exits.
        File zip = File.createTempFile("assets", ".zip");
        zip.deleteOnExit();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                z.putNextEntry(new ZipEntry("assets/cloudapp/plugins/qtw2.0/" + file.getKey()));
                z.write(file.getValue());
                z.closeEntry();
            }
        }
        // addAssetPath is reached by reflection and adds the zip as one more source for the
        // activity's AssetManager.
        android.content.res.AssetManager.class.getMethod("addAssetPath", String.class)
                .invoke(activity.getAssets(), zip.getAbsolutePath());
    }

    /** An HTTP server on 127.0.0.1 serving the given paths (404 for others), counting requests per path. */
    static HttpServer serve(Map<String, byte[]> files, Map<String, AtomicInteger> hits) throws Exception {
        // Port 0 lets the system pick a free port, which base() reads back; backlog 0 takes the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every request is counted, 404s included, which is how tests see that a failed
            // download was not cached.
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            // The map is read on each request, so a test can add a path to a concurrent map after
            // the server has started and later requests find it.
            byte[] body = files.get(path);
            if (body == null) {
                // A length of -1 sends no response body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    static String base(HttpServer server) {
        // The port is read from the bound address because serve() asked for port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
