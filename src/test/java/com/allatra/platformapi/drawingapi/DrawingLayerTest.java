/*
 * Drives the drawing layer only through the JavaBridge interface the page uses: each test creates
 * a drawing API over an 800x600 screen, sends views as JSON, idles the main looper, then looks up
 * the built Android views by their ids and checks their class, margins, text and drawing. The
 * Director runs on manual ticks, so actions only advance when a test calls update(dt). Image tests
 * use the local server and extra page assets from DrawRun and wait for the onDrawn callback URL
 * the activity loads, or for the log line a failed image leaves under the tag "Allatra".
 */
package com.allatra.platformapi.drawingapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.allatra.AppRun;
import com.allatra.WIGActivity;
import com.allatra.platformapi.JavaBridge;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;

/** J14: the drawing layer the page builds over the WebView through javaBridge. */
@RunWith(RobolectricTestRunner.class)
public class DrawingLayerTest {

    /**
     * The screen every layer covers; 800x600 is the base that percentage sizes in createLayout2
     * and in actions are taken from.
     */
    private static final String SCREEN = "{\"x\":0,\"y\":0,\"width\":800,\"height\":600}";

    private WIGActivity activity;
    private JavaBridge.JavaScriptInterface bridge;

    /**
     * Manual ticks keep the Director's timer off, so FadeOut and ResizeTo actions move only on
     * explicit update calls.
     */
    private void start() throws Exception {
        activity = DrawRun.start(true);
        bridge = AppRun.bridge(activity);
    }

    /**
     * The Director is a static singleton, so without this the next test would inherit this test's
     * Director and its actions.
     */
    @After
    public void release() throws Exception {
        DrawRun.release();
    }

    /**
     * View ids in the JSON become Android view ids; id 0 is the layer's root.
     */
    private android.view.View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Formats placement as "left,top widthxheight" in pixels; it casts to MarginLayoutParams, so
     * it only works on views laid out with margins.
     */
    private static String margins(android.view.View v) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        return lp.leftMargin + "," + lp.topMargin + " " + lp.width + "x" + lp.height;
    }

    @Test
    public void drawViewsBuildsEveryTypeOverThePageThenRemoveAndDestroyTakeItAway() throws Exception {
        start();
        int api = bridge.createDrawingAPI(SCREEN);
        bridge.drawViews(api, "["
                + "{\"id\":1,\"parentId\":0,\"type\":\"view\",\"x\":10,\"y\":20,\"width\":100,\"height\":50,\"zIndex\":1},"
                + "{\"id\":2,\"parentId\":1,\"type\":\"text\",\"x\":5,\"y\":5,\"width\":90,\"height\":40,\"text\":\"Hi\",\"fontSize\":20,\"zIndex\":1},"
                + "{\"id\":3,\"parentId\":0,\"type\":\"button\",\"x\":0,\"y\":100,\"width\":80,\"height\":30,\"zIndex\":1},"
                + "{\"id\":4,\"parentId\":0,\"type\":\"image\",\"x\":0,\"y\":140,\"width\":64,\"height\":64,\"zIndex\":1},"
                + "{\"id\":5,\"parentId\":0,\"type\":\"canvas\",\"width\":100,\"height\":100,\"zIndex\":1,"
                + "\"commands\":[[\"drawLine\",0,0,10,10,2,-16777216,[4,2]],[\"fillPolygon\",[[0,0],[10,0],[5,5]],-1]]},"
                + "{\"id\":6,\"parentId\":0,\"type\":\"scrollView\",\"width\":100,\"height\":100,\"scrollMode\":\"vertical\",\"zIndex\":1},"
                + "{\"id\":7,\"parentId\":0,\"type\":\"editText\",\"width\":200,\"height\":40,\"text\":\"ab\",\"placeholder\":\"name\",\"zIndex\":1},"
                + "{\"id\":8,\"parentId\":0,\"type\":\"draggable\",\"width\":50,\"height\":50,\"zIndex\":1},"
                + "{\"id\":9,\"parentId\":0,\"type\":\"checkBox\",\"width\":30,\"height\":30,\"zIndex\":1},"
                + "{\"id\":10,\"parentId\":0,\"type\":\"linearLayout\",\"width\":400,\"height\":50,\"zIndex\":1},"
                + "{\"id\":11,\"parentId\":0,\"type\":\"listView\",\"width\":200,\"height\":200,\"zIndex\":1,"
                + "\"itemTemplate\":{\"type\":\"listViewItem\",\"width\":100,\"height\":10},\"data\":[{},{}]},"
                + "{\"id\":12,\"parentId\":11,\"type\":\"listViewItem\",\"width\":100,\"height\":30},"
                + "{\"id\":13,\"parentId\":0,\"type\":\"circle\",\"width\":10,\"height\":10}]");
        // Building the views is checked only after the looper is idled, as the assertions below
        // need the work done on the main thread.
        AppRun.idle();

        ViewGroup root = (ViewGroup) view(0);
        // The layer's root shares a parent with the activity's WebView, so it sits over the page.
        assertSame(activity.getView().getParent(), root.getParent());
        assertEquals("0,0 800x600", margins(root));
        // Index i holds the class expected for id i + 1; id 13, of type circle, is left out
        // because no view is built for it.
        Class<?>[] types = {View.class, Text.class, Button.class, Image.class, NewCanvas.class, ScrollView.class,
                EditText.class, Draggable.class, CheckBox.class, QLinearView.class, ListView.class, ListViewItem.class};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], view(i + 1).getClass());
        }
        assertNull(view(13));
        assertSame(view(1), view(2).getParent());
        assertEquals("10,20 100x50", margins(view(1)));
        assertEquals("5,5 90x40", margins(view(2)));
        assertEquals("Hi", ((Text) view(2)).mTextView.getText().toString());
        assertEquals("name", ((EditText) view(7)).mTextView.getHint().toString());
        // The list's first child is the Android ListView, and its adapter counts the two entries
        // of data.
        assertEquals(2, ((android.widget.ListView) ((ListView) view(11)).getChildAt(0)).getAdapter().getCount());

        // an existing id is changed in place
        bridge.drawView(api, "{\"id\":1,\"x\":30,\"y\":40,\"width\":120}");
        AppRun.idle();
        assertEquals("30,40 120x50", margins(view(1)));

        // a removed view takes its children along; an unknown id is ignored
        bridge.removeViews(api, "[{\"id\":1},{\"id\":404}]");
        bridge.removeView(api, "{\"id\":3}");
        AppRun.idle();
        assertNull(view(1));
        assertNull(view(2));
        assertNull(view(3));
        assertNotNull(view(4));

        // Destroy detaches the root from its parent and empties it.
        bridge.destroy();
        AppRun.idle();
        assertNull(root.getParent());
        assertEquals(0, root.getChildCount());
    }

    @Test
    public void destroyRemovesTheLayerMadeAfterAnEarlierOneWasDestroyed() throws Exception {
        start();
        bridge.createDrawingAPI(SCREEN);
        AppRun.idle();
        ViewGroup first = (ViewGroup) view(0);
        bridge.destroy();
        AppRun.idle();
        assertNull(first.getParent());

        int second = bridge.createDrawingAPI(SCREEN);
        // A layer created after the first one was destroyed gets the id 1.
        assertEquals(1, second);
        bridge.drawView(second, "{\"id\":1,\"parentId\":0,\"type\":\"view\",\"width\":10,\"height\":10}");
        AppRun.idle();
        // The second root is reached through its child, then checked to be detached by destroy.
        ViewGroup secondRoot = (ViewGroup) view(1).getParent();
        bridge.destroy();
        AppRun.idle();
        assertNull(secondRoot.getParent());
    }

    @Test
    public void createLayout2TakesSizesAndPlacesInPercentOfTheParent() throws Exception {
        start();
        int api = bridge.createDrawingAPI(SCREEN);
        // Sizes and places here are percentages of the parent: view 1 is 10% of 800 = 80 across
        // and 10% of 600 = 60 down, 50% of each wide and high.
        bridge.createLayout2(api, 3, "{\"type\":\"view\",\"id\":1,\"x\":10,\"y\":10,\"width\":50,\"height\":50,"
                + "\"border\":{\"width\":2,\"color\":-16777216,\"radius\":[10,10,10,10,10,10,10,10]},\"childViews\":["
                + "{\"type\":\"text\",\"id\":2,\"x\":0,\"y\":0,\"width\":100,\"height\":20,\"fontSize\":50,\"text\":\"hi\"},"
                + "{\"type\":\"button\",\"id\":3,\"x\":50,\"y\":50,\"width\":50,\"height\":50},"
                + "{\"type\":\"linearLayout\",\"id\":4,\"y\":80,\"width\":100,\"height\":20,\"alignment\":\"center\","
                + "\"subviews\":[{\"type\":\"view\",\"id\":5,\"width\":10,\"height\":100},{\"type\":\"view\",\"id\":6,\"width\":20,\"height\":100}]}]}");
        AppRun.idle();

        // 50% of 800x600; the border is 2% of the parent's height, 12 px, and pulls the view up and left by it
        assertEquals("68,48 424x324", margins(view(1)));
        // The text is 100% of 400 by 20% of 300, placed at 0,0 inside the 12 px border.
        assertEquals("12,12 400x60", margins(view(2)));
        // A fontSize of 50 comes out as 30 px, which is 50% of the text's 60 px height.
        assertEquals(30f, ((Text) view(2)).mTextView.getTextSize(), 0.01);
        // 50% of 400 = 200 and 50% of 300 = 150, each plus the 12 px border; the size is 50% of
        // 400 by 50% of 300.
        assertEquals("212,162 200x150", margins(view(3)));
        // centred: 40 + 80 px of 400 leave 140 px on each side
        assertEquals("140,0 40x60", margins(view(5)));
        // View 6 starts right after view 5: 140 + 40 = 180.
        assertEquals("180,0 80x60", margins(view(6)));
    }

    @Test
    public void imagesComeFromTheServerAssetsAndVectorFilesAndAreCached() throws Exception {
        start();
        Map<String, byte[]> files = new ConcurrentHashMap<>();
        Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
        files.put("/p.png", DrawRun.png(5, 7));
        files.put("/v.bin", DrawRun.bin(0xFFFF0000));
        // Page assets are reached through relative URLs; this vector file is blue, the server's is
        // red.
        DrawRun.addPageAssets(activity, Map.of("img/a.png", DrawRun.png(3, 2), "img/v.bin", DrawRun.bin(0xFF0000FF)));
        HttpServer server = DrawRun.serve(files, hits);
        String base = DrawRun.base(server);
        try {
            int api = bridge.createDrawingAPI(SCREEN);
            String image = "{\"parentId\":0,\"type\":\"image\",\"width\":80,\"height\":40,\"zIndex\":1,";
            // Pairs of the request's tail and the payload its onDrawn callback must report: the
            // image's own size, 40 x 20 for the vector files from their header.
            String[] draws = {
                "\"id\":1,\"onDrawn\":1,\"url\":\"" + base + "/p.png\"}", "[{\"callback\":1,\"width\":5,\"height\":7}]",
                "\"id\":2,\"onDrawn\":2,\"url\":\"" + base + "/v.bin\",\"replaceColors\":{\"4294901760\":-16711936}}",
                "[{\"callback\":2,\"width\":40,\"height\":20}]",
                "\"id\":3,\"onDrawn\":3,\"url\":\"img/a.png\"}", "[{\"callback\":3,\"width\":3,\"height\":2}]",
                "\"id\":4,\"onDrawn\":4,\"url\":\"../qtw2.0/img/v.bin\"}", "[{\"callback\":4,\"width\":40,\"height\":20}]",
                "\"id\":5,\"onDrawn\":5,\"url\":\"" + base + "/p.png\"}", "[{\"callback\":5,\"width\":5,\"height\":7}]",
            };
            for (int i = 0; i < draws.length; i += 2) {
                bridge.drawView(api, image + draws[i]);
                // Callback ids run 1 to 5 in the same order as the pairs, so i / 2 + 1 gives the
                // one expected.
                String expected = "javascript:NativeBridge.resultForCallback(" + (i / 2 + 1) + "," + draws[i + 1] + ")";
                // Each load finishes off the main thread, so the test waits for the callback
                // before sending the next view.
                DrawRun.waitFor(() -> expected.equals(AppRun.lastUrl(activity)));
                assertEquals(expected, AppRun.lastUrl(activity));
            }
            // the second image of p.png came from the cache
            assertEquals(1, hits.get("/p.png").get());
            assertSame(bitmap(1), bitmap(5));
            // The image fills its 80 x 40 view whatever the picture's own 3 x 2 size.
            assertEquals("0,0 80x40", margins(((ViewGroup) view(3)).getChildAt(0)));
            // vector files are drawn by their commands, with the colours the page replaced
            assertEquals(List.of(0xFF00FF00), drawnColors((SvgView) ((ViewGroup) view(2)).getChildAt(0)));
            // No replaceColors was sent, so the asset keeps its own blue.
            assertEquals(List.of(0xFF0000FF), drawnColors((SvgView) ((ViewGroup) view(4)).getChildAt(0)));

            // a missing image draws nothing; once the server has it, asking again loads it
            bridge.drawView(api, image + "\"id\":6,\"onDrawn\":6,\"url\":\"" + base + "/late.png\"}");
            // The server answers 404 for /late.png, and the failure shows only as this log line;
            // no callback is sent.
            DrawRun.waitFor(() -> ShadowLog.getLogsForTag("Allatra").stream()
                    .anyMatch(log -> log.msg.equals("Error preparing image: 1 URL:" + base + "/late.png")));
            assertEquals(0, ((ViewGroup) view(6)).getChildCount());
            files.put("/late.png", DrawRun.png(4, 4));
            bridge.drawView(api, image + "\"id\":7,\"onDrawn\":7,\"url\":\"" + base + "/late.png\"}");
            DrawRun.waitFor(() -> AppRun.lastUrl(activity).contains("(7,"));
            assertEquals("javascript:NativeBridge.resultForCallback(7,[{\"callback\":7,\"width\":4,\"height\":4}])",
                    AppRun.lastUrl(activity));
            // The failed first request was not cached: the second view asked the server again.
            assertEquals(2, hits.get("/late.png").get());
        } finally {
            // Stopping with delay 0 frees the port at once, even when an assertion failed.
            server.stop(0);
        }
    }

    @Test
    public void failedOrDroppedImageLoadsReachEveryWaitingViewAndLeaveNoStaleImage() throws Exception {
        start();
        // as on a phone, bytes that are no image decode to null
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        DrawRun.addPageAssets(activity, Map.of("img/bad.png", new byte[] {1, 2, 3}));
        HttpServer server = DrawRun.serve(Map.of("/p.png", DrawRun.png(5, 7), "/bad.png", new byte[] {1, 2, 3}),
                new ConcurrentHashMap<>());
        String base = DrawRun.base(server);
        String image = "{\"parentId\":0,\"type\":\"image\",\"width\":80,\"height\":40,\"zIndex\":1,";
        try {
            int api = bridge.createDrawingAPI(SCREEN);
            // two views wait on each failing download; a page file that is no image fails at once
            bridge.drawViews(api, "[" + image + "\"id\":1,\"url\":\"" + base + "/missing.png\"}," + image + "\"id\":2,\"url\":\""
                    + base + "/missing.png\"}," + image + "\"id\":3,\"url\":\"" + base + "/bad.png\"}," + image
                    + "\"id\":4,\"url\":\"" + base + "/bad.png\"}," + image + "\"id\":5,\"url\":\"img/bad.png\"}]");
            // Log suffixes with the code each case logs: 1 for the missing file, 2 for the bad
            // server bytes, 10 for the bad asset.
            String[] errors = {"1 URL:" + base + "/missing.png", "2 URL:" + base + "/bad.png", "10 URL:img/bad.png"};
            DrawRun.waitFor(() -> errors(errors[0]) == 2 && errors(errors[1]) == 2);
            // Each shared download reports its failure once per waiting view, two each, while the
            // asset fails for its single view.
            assertEquals(List.of(2L, 2L, 1L), List.of(errors(errors[0]), errors(errors[1]), errors(errors[2])));

            // view 6 drops its image while the download runs; view 7 waits on the same download
            bridge.drawViews(api, "[" + image + "\"id\":6,\"url\":\"" + base + "/p.png\"}," + image
                    + "\"id\":7,\"onDrawn\":7,\"url\":\"" + base + "/p.png\"}]");
            // An empty url drops view 6's image while the download it started is still running.
            bridge.drawView(api, "{\"id\":6,\"url\":\"\"}");
            DrawRun.waitFor(() -> AppRun.lastUrl(activity).contains("(7,"));
            // When the download lands, only view 7, still waiting, gets the image; view 6 stays
            // empty.
            assertEquals(1, ((ViewGroup) view(7)).getChildCount());
            assertEquals(0, ((ViewGroup) view(6)).getChildCount());

            // a page served over https asks its own server for its relative images
            try (ServerSocket page = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                JavaBridge.getLastInstance().setBaseUrl("https://127.0.0.1:" + page.getLocalPort() + "/app/index.html");
                bridge.drawView(bridge.createDrawingAPI(SCREEN), image + "\"id\":8,\"url\":\"img/a.png\"}");
                AppRun.idle();
                page.setSoTimeout(10000);
                // accept() throws after the 10 s timeout if no connection comes, which fails the
                // test; a connection shows the relative image was asked of the page's own port.
                page.accept().close();
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void layerAlphaAndGradientPolygonsAreDrawnAsTheirCommandsSay() throws Exception {
        start();
        // the vector file with a saveLayerAlpha (no bounds, flags 31, alpha 128) after its commands
        byte[] bin = DrawRun.bin(0xFF0000FF);
        // The copy has 30 spare bytes for the new command; the second and eighth header ints
        // change from 4 to 5 and from 0 to 1.
        ByteBuffer layer = ByteBuffer.wrap(Arrays.copyOf(bin, bin.length + 30)).putInt(4, 5).putInt(28, 1);
        layer.position(bin.length);
        // 1 + 4 + 1 + 16 + 4 + 4 = 30 bytes, exactly the space added above.
        layer.put((byte) 50).putInt(0).put((byte) 7).put(new byte[16]).putInt(31).putInt(128);
        DrawRun.addPageAssets(activity, Map.of("img/layer.bin", layer.array()));
        int api = bridge.createDrawingAPI(SCREEN);
        bridge.drawViews(api, "[{\"id\":1,\"parentId\":0,\"type\":\"image\",\"width\":40,\"height\":20,\"zIndex\":1,"
                + "\"url\":\"img/layer.bin\"},{\"id\":2,\"parentId\":0,\"type\":\"canvas\",\"width\":100,\"height\":100,"
                + "\"zIndex\":1,\"commands\":[[\"fillPolygonWithRadialGradient\",[[10,10],[30,10],[20,30]],0,0,0,20,20,10,"
                + "4278190080,4294967295]]}]");
        AppRun.idle();
        final List<String> drawn = new ArrayList<>();
        // The canvas has no bitmap; it only records the calls tests look at, as strings in order.
        Canvas canvas = new Canvas() {
            @Override
            public int saveLayerAlpha(RectF bounds, int alpha, int saveFlags) {
                drawn.add("alpha " + alpha + " flags " + saveFlags);
                return 1;
            }

            @Override
            public void drawPath(Path path, Paint paint) {
                RectF bounds = new RectF();
                path.computeBounds(bounds, true);
                drawn.add(bounds.toShortString());
            }
        };
        ((SvgView) ((ViewGroup) view(1)).getChildAt(0)).onDraw(canvas);
        ((NewCanvas) view(2)).onDraw(canvas);
        // In order: the triangle from bin() with its bounds, the layer added after it, and the
        // gradient polygon whose points span 10 to 30 across and down.
        assertEquals(List.of("[0.0,0.0][40.0,20.0]", "alpha 128 flags 31", "[10.0,10.0][30.0,30.0]"), drawn);
    }

    @Test
    public void listRowsComeFromTheItemTemplateAndRecycledRowsDropTheEarlierItemsValues() throws Exception {
        start();
        int api = bridge.createDrawingAPI(SCREEN);
        // The template has a white background (-1) and blue text (-16776961, 0xFF0000FF); data
        // entries override child views by their tag.
        bridge.drawView(api, "{\"id\":11,\"parentId\":0,\"type\":\"listView\",\"width\":200,\"height\":200,\"zIndex\":1,"
                + "\"firstItemPosition\":1,\"updateCachedItems\":true,\"oddItemColor\":\"#112233\",\"itemTemplate\":"
                + "{\"type\":\"listViewItem\",\"width\":100,\"height\":10,\"backgroundColor\":-1,\"childViews\":["
                + "{\"type\":\"text\",\"tag\":\"t\",\"width\":100,\"height\":100,\"fontSize\":50,\"color\":-16776961,\"text\":\"tpl\"},"
                + "{\"type\":\"checkBox\",\"tag\":\"c\",\"width\":10,\"height\":10}]},"
                + "\"data\":[{\"t\":{\"fgColor\":\"#ff0000\",\"text\":\"one\"}},{\"t\":{\"text\":\"two\"}},"
                + "{\"t\":{\"text\":\"three\"},\"c\":{\"isChecked\":true}}]}");
        AppRun.idle();
        android.widget.ListView list = (android.widget.ListView) ((ViewGroup) view(11)).getChildAt(0);
        android.widget.ListAdapter adapter = list.getAdapter();
        assertEquals(3, adapter.getCount());

        ListViewItem row = (ListViewItem) adapter.getView(0, null, list);
        Text text = (Text) row.findViewWithTag("t");
        assertEquals("0,0 200x60", margins(text));
        assertEquals("one", text.mTextView.getText().toString());
        // Item 0 sets fgColor #ff0000, so its text is 0xFFFF0000 instead of the template's blue.
        assertEquals(0xFFFF0000, text.mTextView.getCurrentTextColor());
        assertEquals(0xFF112233, row.getColor());
        // the row is reused for item 1, which sets no colours: template colours again
        assertSame(row, adapter.getView(1, row, list));
        assertEquals("two", text.mTextView.getText().toString());
        assertEquals(0xFF0000FF, text.mTextView.getCurrentTextColor());
        assertEquals(0xFFFFFFFF, row.getColor());
        // Item 2 checks the checkBox tagged "c" through its data.
        assertTrue(((CheckBox) adapter.getView(2, null, list).findViewWithTag("c")).isChecked());

        // Replaces the data of item 1 only and asks for the first item position through callback
        // 95.
        bridge.drawView(api, "{\"id\":11,\"itemsToUpdate\":{\"indexes\":[1],\"data\":[{\"t\":{\"text\":\"TWO\"}}]},"
                + "\"getFirstItemPositionCallback\":95}");
        // The callback is asserted without idling, so it is sent from within drawView itself.
        assertEquals("javascript:NativeBridge.resultForCallback(95,[{\"callback\":95,\"position\":0}])",
                AppRun.lastUrl(activity));
        // A fresh row for item 1 shows the replaced data.
        assertEquals("TWO", ((Text) adapter.getView(1, null, list).findViewWithTag("t")).mTextView.getText().toString());
    }

    @Test
    public void scrollViewContentKeepsZOrderAndRemovingTheScrollViewReachesEveryChild() throws Exception {
        start();
        int api = bridge.createDrawingAPI(SCREEN);
        bridge.drawViews(api, "[{\"id\":6,\"parentId\":0,\"type\":\"scrollView\",\"width\":100,\"height\":100,"
                + "\"scrollMode\":\"vertical\",\"zIndex\":1},"
                + "{\"id\":61,\"parentId\":6,\"type\":\"view\",\"width\":100,\"height\":400,\"zIndex\":2},"
                + "{\"id\":62,\"parentId\":6,\"type\":\"view\",\"width\":100,\"height\":400,\"zIndex\":5},"
                + "{\"id\":63,\"parentId\":6,\"type\":\"view\",\"width\":100,\"height\":400,\"zIndex\":3}]");
        AppRun.idle();
        ScrollView scroll = (ScrollView) view(6);
        ViewGroup content = (ViewGroup) view(61).getParent();
        // The children sit in a content group two levels below the scroll view.
        assertSame(scroll, content.getParent().getParent());
        assertEquals(3, scroll.getChildViewCount());
        for (int i = 0; i < 3; i++) {
            // Children are ordered by zIndex, lowest first: 61 (2), 63 (3), 62 (5), whatever order
            // they were sent in.
            assertEquals(new int[] {61, 63, 62}[i], content.getChildAt(i).getId());
            assertSame(content.getChildAt(i), scroll.getChildViewAt(i));
        }

        // each child's action manager is dropped when the scroll view goes
        for (int id : new int[] {61, 62, 63}) {
            // Each child gets a FadeOut action that, with manual ticks, never advances and so is
            // still held when the scroll view is removed.
            bridge.associateWithTarget(id, "{\"apiId\":0,\"targetId\":" + id + "}");
            bridge.runAction(id, "{\"apiId\":0,\"targetId\":" + id
                    + ",\"action\":{\"type\":\"FadeOut\",\"id\":" + id + ",\"duration\":1}}");
        }
        AppRun.idle();
        bridge.removeView(api, "{\"id\":6}");
        AppRun.idle();
        for (int id : new int[] {61, 62, 63}) {
            assertNull(com.allatra.director.Director.getInstance().findActionWithId(id));
        }
    }

    private static long errors(String codeAndUrl) {
        // ShadowLog keeps every message logged during the test, so the count is cumulative, and
        // only exact messages match.
        return ShadowLog.getLogsForTag("Allatra").stream()
                .filter(log -> log.msg.equals("Error preparing image: " + codeAndUrl)).count();
    }

    private android.graphics.Bitmap bitmap(int id) {
        // The image's first child is an ImageView whose drawable holds the decoded bitmap;
        // assertSame on two of these shows both views share one bitmap.
        return ((BitmapDrawable) ((ImageView) ((ViewGroup) view(id)).getChildAt(0)).getDrawable()).getBitmap();
    }

    private static List<Integer> drawnColors(SvgView svg) {
        final List<Integer> colors = new ArrayList<>();
        // Records the paint colour of every drawPath call, one per path the vector file draws.
        svg.onDraw(new Canvas() {
            @Override
            public void drawPath(Path path, Paint paint) {
                colors.add(paint.getColor());
            }
        });
        return colors;
    }

    @Test
    public void laterSizeChangesKeepBorderAspectShiftAndChildScaleInStep() throws Exception {
        start();
        int api = bridge.createDrawingAPI(SCREEN);
        // View 2 keeps aspect ratio 1 inside its box; view 3 is half of view 2 each way.
        bridge.drawViews(api, "[{\"id\":1,\"parentId\":0,\"type\":\"view\",\"width\":100,\"height\":50,"
                + "\"border\":{\"width\":2,\"color\":-16777216,\"radius\":[4,4,4,4,4,4,4,4]},\"zIndex\":1},"
                + "{\"id\":2,\"parentId\":0,\"type\":\"view\",\"x\":10,\"y\":10,\"width\":400,\"height\":200,\"aspectRatio\":1},"
                + "{\"id\":3,\"parentId\":2,\"type\":\"view\",\"width\":50,\"height\":50},"
                + "{\"id\":4,\"parentId\":0,\"type\":\"scrollView\",\"width\":100,\"height\":100,\"scrollMode\":\"vertical\"}]");
        AppRun.idle();
        // a new size without a border object: the border and its clip follow it, a scroll view's scroller too
        bridge.drawView(api, "{\"id\":1,\"width\":200,\"height\":80}");
        bridge.drawView(api, "{\"id\":4,\"width\":200,\"height\":150}");
        AppRun.idle();
        // The scroll view's first child follows the new size.
        assertEquals("0,0 200x150", margins(((ViewGroup) view(4)).getChildAt(0)));
        RectF bounds = new RectF();
        ((View) view(1)).border.path.computeBounds(bounds, true);
        // The 200 x 80 view with a 2 px border on each side is 204 x 84; the border's stroke runs
        // through its middle, from 1 to 203 and 1 to 83.
        assertEquals(new RectF(1, 1, 203, 83), bounds);
        ((View) view(1)).border.clipPath.computeBounds(bounds, true);
        // The clip sits inside the border, from 2 to 202 and 2 to 82.
        assertEquals(new RectF(2, 2, 202, 82), bounds);
        bridge.drawView(api, "{\"id\":1,\"width\":200,\"height\":100,\"aspectRatio\":1}");
        AppRun.idle();
        ((View) view(1)).border.path.computeBounds(bounds, true);
        // At aspect ratio 1 the 200 x 100 size becomes 100 x 100, so the border runs from 1 to
        // 103.
        assertEquals(new RectF(1, 1, 103, 103), bounds);

        // 400x200 at ratio 1 shifts right by 100; at 100x400 it shifts down by 150 and no longer right
        assertEquals("110,10 200x200", margins(view(2)));
        bridge.drawView(api, "{\"id\":2,\"width\":100,\"height\":400,\"aspectRatio\":1}");
        AppRun.idle();
        assertEquals("10,160 100x100", margins(view(2)));
        // resized to 200x600 px, the view becomes 200x200, so its child doubles on both sides
        bridge.associateWithTarget(2, "{\"apiId\":0,\"targetId\":2}");
        // endWidth 25 and endHeight 100 are percentages of 800 x 600, so 200 x 600 px.
        bridge.runAction(2, "{\"apiId\":0,\"targetId\":2,\"action\":{\"type\":\"ResizeTo\",\"id\":1,\"duration\":1,"
                + "\"endWidth\":25,\"endHeight\":100}}");
        AppRun.idle();
        com.allatra.director.Director.getInstance().update(0);
        // The second update advances by the action's full duration of 1, so the resize ends.
        com.allatra.director.Director.getInstance().update(1);
        // View 2 goes from 100 x 100 to 200 x 200, so its child goes from 50 x 50 to 100 x 100.
        assertEquals("200x200 100x100", margins(view(2)).split(" ")[1] + " " + margins(view(3)).split(" ")[1]);
    }

    @Test
    public void listRowsFitTextFromTheGivenSizeAndSkipWhatTheyCannotShow() throws Exception {
        start();
        int api = bridge.createDrawingAPI(SCREEN);
        bridge.drawViews(api, "[{\"id\":11,\"parentId\":0,\"type\":\"listView\",\"width\":300,\"height\":300,\"itemTemplate\":"
                + "{\"type\":\"listViewItem\",\"width\":100,\"height\":10,\"childViews\":["
                + "{\"type\":\"text\",\"tag\":\"t\",\"width\":100,\"height\":100,\"multiline\":true,\"fontSize\":50,\"text\":\"tpl\"},"
                + "{\"type\":\"text\",\"tag\":\"s\",\"width\":10,\"height\":100,\"multiline\":true,\"stretch\":true,\"fontSize\":50,\"text\":\"a\"}]},"
                + "\"data\":[{\"t\":{\"text\":\"\"},\"s\":{\"text\":\"aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa\"}},"
                + "{\"t\":{\"text\":\"one two\"},\"s\":{\"text\":\"a\"}},{\"t\":{\"fontSize\":10}},"
                + "{\"t\":{\"text\":\"x\",\"note\":1}}]},"
                + "{\"id\":12,\"parentId\":0,\"type\":\"listView\",\"width\":300,\"height\":300,\"itemTemplate\":"
                + "{\"type\":\"listViewItem\",\"width\":100,\"height\":10},\"data\":[\"x\"]},"
                + "{\"id\":13,\"parentId\":12,\"type\":\"view\",\"width\":10,\"height\":10}]");
        AppRun.idle();
        android.widget.ListView list = (android.widget.ListView) ((ViewGroup) view(11)).getChildAt(0);
        android.view.View row = list.getAdapter().getView(0, null, list);
        Text t = (Text) row.findViewWithTag("t");
        Text s = (Text) row.findViewWithTag("s");
        // an empty text keeps its size; a long word shrinks the stretched text for that row only
        assertEquals("30.0 22.275", t.getFontSize() + " " + s.getFontSize());
        assertSame(row, list.getAdapter().getView(1, row, list));
        // The reused row for item 1 returns both texts to 30.
        assertEquals("30.0 30.0", t.getFontSize() + " " + s.getFontSize());
        list.getAdapter().getView(2, row, list);
        // Item 2 sets only fontSize, and the text follows it to 10.
        assertEquals(10f, t.getFontSize(), 0.01);
        // a key that is no property is skipped; a data element that is no object leaves the list empty
        list.getAdapter().getView(3, row, list);
        // Item 3's note key is skipped while its text is set.
        assertEquals("x", t.mTextView.getText().toString());
        // List 12's data holds a string, not an object, so the adapter has no items.
        assertEquals(0, ((android.widget.ListView) ((ViewGroup) view(12)).getChildAt(0)).getAdapter().getCount());
        // a list with a child of the page's own goes with it
        bridge.removeView(api, "{\"id\":12}");
        AppRun.idle();
        // View 13 was given list 12 as parent, and removing the list removes it too.
        assertNull(view(13));
    }

    @Test
    public void layoutSpacingCountsWhenCentredAndAfterTextUpdatesAndInputTypesKeepTheTextClass() throws Exception {
        start();
        int api = bridge.createDrawingAPI(SCREEN);
        bridge.createLayout2(api, 3, "{\"type\":\"view\",\"id\":1,\"width\":50,\"height\":50,\"childViews\":["
                + "{\"type\":\"linearLayout\",\"id\":4,\"width\":100,\"height\":20,\"alignment\":\"center\",\"spacing\":10,"
                + "\"subviews\":[{\"type\":\"view\",\"id\":5,\"width\":10,\"height\":100},{\"type\":\"view\",\"id\":6,\"width\":20,\"height\":100}]},"
                + "{\"type\":\"linearLayout\",\"id\":7,\"y\":50,\"width\":100,\"height\":20,\"spacing\":10,"
                + "\"subviews\":[{\"type\":\"text\",\"id\":8,\"tag\":\"x\",\"width\":10,\"height\":100,\"fontSize\":50,\"text\":\"hi\"},"
                + "{\"type\":\"view\",\"id\":9,\"width\":20,\"height\":100}]}]}");
        AppRun.idle();
        // 40 + 40 (10% spacing) + 80 px of 400 leave 120 px on each side
        assertEquals("120,0 40x60", margins(view(5)));
        // View 6 follows view 5 and the spacing: 120 + 40 + 40 = 200.
        assertEquals("200,0 80x60", margins(view(6)));
        String placed = margins(view(9));
        // Resending the same text must not move the next subview; the placement taken before is
        // compared after.
        bridge.drawView(api, "{\"id\":7,\"textToUpdate\":{\"tag\":\"x\",\"text\":\"hi\"}}");
        AppRun.idle();
        assertEquals(placed, margins(view(9)));

        bridge.drawView(api, "{\"id\":20,\"parentId\":0,\"type\":\"editText\",\"width\":200,\"height\":40,\"inputType\":\"no_autocorrection\"}");
        AppRun.idle();
        // no_autocorrection maps to the text class with suggestions turned off.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                ((EditText) view(20)).mTextView.getInputType());
    }

    @Test
    public void checkBoxCheckedByThePageShowsTheImageOfItsState() throws Exception {
        start();
        DrawRun.addPageAssets(activity, Map.of("img/on.png", DrawRun.png(3, 2), "img/off.png", DrawRun.png(2, 3)));
        int api = bridge.createDrawingAPI(SCREEN);
        // The two state images have different sizes, 3 x 2 and 2 x 3, so the size in the callback
        // shows which one was drawn.
        bridge.drawViews(api, "[{\"id\":9,\"parentId\":0,\"type\":\"checkBox\",\"width\":30,\"height\":30,"
                + "\"stateUrls\":[\"img/on.png\",\"img/off.png\"]},"
                + "{\"id\":10,\"parentId\":9,\"type\":\"image\",\"width\":30,\"height\":30,\"isButtonPanel\":true,\"onDrawn\":5}]");
        // The page sets the check itself, with triggerOnCheckState false.
        bridge.drawView(api, "{\"id\":9,\"isChecked\":true,\"triggerOnCheckState\":false}");
        // The callback reports the 3 x 2 size of on.png, the image of the checked state.
        String expected = "javascript:NativeBridge.resultForCallback(5,[{\"callback\":5,\"width\":3,\"height\":2}])";
        DrawRun.waitFor(() -> expected.equals(AppRun.lastUrl(activity)));
        assertEquals(expected, AppRun.lastUrl(activity));
    }
}
