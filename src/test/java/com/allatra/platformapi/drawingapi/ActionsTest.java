/*
 * Tests, through the bridge, actions that run on drawn views and are stepped by Director ticks.
 * start builds an 800x600 drawing area with view 1 (at 100,100, 100x50, black) and image 2, and
 * keeps view 1 as target. state() renders target's margins, pixel size, rotation, alpha and color
 * as one string for comparison. With manual ticks, each test drives time itself: update(0) first,
 * then 0.25 s per tick. Positions and sizes in actions are percentages of the 800x600 area.
 */
package com.allatra.platformapi.drawingapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;

import com.allatra.AppRun;
import com.allatra.WIGActivity;
import com.allatra.director.Director;
import com.allatra.platformapi.JavaBridge;
import com.allatra.platformapi.action.ActionFactory;
import com.allatra.platformapi.action.Finite;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J16: actions the page runs on its drawn views, stepped by the Director's ticks. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

    private WIGActivity activity;
    private JavaBridge.JavaScriptInterface bridge;
    private Director director;
    private BaseView target;

    private void start(boolean manualTicks) throws Exception {
        // With manualTicks false, the Director advances actions by itself, as the last-but-one
        // test relies on.
        activity = DrawRun.start(manualTicks);
        bridge = AppRun.bridge(activity);
        director = Director.getInstance();
        // Coordinates in actions scale with this 800x600 area: x 10 is 80 px and y 10 is 60 px.
        int api = bridge.createDrawingAPI("{\"x\":0,\"y\":0,\"width\":800,\"height\":600}");
        bridge.drawViews(api, "[{\"id\":1,\"parentId\":0,\"type\":\"view\",\"x\":100,\"y\":100,\"width\":100,\"height\":50,"
                + "\"zIndex\":1,\"backgroundColor\":-16777216},"
                + "{\"id\":2,\"parentId\":0,\"type\":\"image\",\"width\":64,\"height\":64,\"zIndex\":1}]");
        // The drawn views exist only after the app idles, so findViewById must come after this.
        AppRun.idle();
        target = (BaseView) activity.findViewById(1);
    }

    @After
    public void release() throws Exception {
        DrawRun.release();
    }

    private String state() {
        // For example, the starting view reads "100,100 100x50 r0.0 a1.0 ff000000".
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
        return lp.leftMargin + "," + lp.topMargin + " " + target.getWidthInPx() + "x" + target.getHeightInPx()
                + " r" + target.getRotation() + " a" + target.getAlpha() + " " + Integer.toHexString(target.getColor());
    }

    private void run(int manager, int targetId, String action) {
        // manager selects the Director's action manager by number, the same number
        // getActionManager takes.
        bridge.runAction(manager, "{\"apiId\":0,\"targetId\":" + targetId + ",\"action\":" + action + "}");
        AppRun.idle();
    }

    /** The first tick applies time 0, then each tick adds 0.25 s. */
    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            director.update(0.25f);
        }
    }

    @Test
    public void everyActionTypeChangesItsViewOverTheTicks() throws Exception {
        start(true);
        String move = "{\"type\":\"MoveBy\",\"id\":-1,\"duration\":1,\"coords\":{\"x\":10,\"y\":0}}";
        // action, state after 0.5 s, state when done (80 px is 10% of 800)
        String[] cases = {
            "{\"type\":\"MoveBy\",\"id\":1,\"duration\":1,\"coords\":{\"x\":10,\"y\":10}}",
            "140,130 100x50 r0.0 a1.0 ff000000", "180,160 100x50 r0.0 a1.0 ff000000",
            "{\"type\":\"MoveTo\",\"id\":2,\"duration\":1,\"coords\":{\"x\":0,\"y\":0}}",
            "90,80 100x50 r0.0 a1.0 ff000000", "0,0 100x50 r0.0 a1.0 ff000000",
            "{\"type\":\"RotateBy\",\"id\":3,\"duration\":1,\"angle\":90}", "0,0 100x50 r45.0 a1.0 ff000000", "0,0 100x50 r90.0 a1.0 ff000000",
            "{\"type\":\"RotateTo\",\"id\":4,\"duration\":1,\"angle\":350}", "0,0 100x50 r40.0 a1.0 ff000000", "0,0 100x50 r-10.0 a1.0 ff000000",
            "{\"type\":\"ResizeTo\",\"id\":5,\"duration\":1,\"endWidth\":50,\"endHeight\":50}",
            "0,0 250x175 r-10.0 a1.0 ff000000", "0,0 400x300 r-10.0 a1.0 ff000000",
            "{\"type\":\"ResizeBy\",\"id\":6,\"duration\":1,\"deltaWidth\":10,\"deltaHeight\":10}",
            "0,0 440x330 r-10.0 a1.0 ff000000", "0,0 480x360 r-10.0 a1.0 ff000000",
            "{\"type\":\"FadeOut\",\"id\":7,\"duration\":1}", "0,0 480x360 r-10.0 a0.5 ff000000", "0,0 480x360 r-10.0 a0.0 ff000000",
            "{\"type\":\"FadeIn\",\"id\":8,\"duration\":1}", "0,0 480x360 r-10.0 a0.5 ff000000", "0,0 480x360 r-10.0 a1.0 ff000000",
            "{\"type\":\"FadeTo\",\"id\":9,\"duration\":1,\"toOpacity\":0.5}", "0,0 480x360 r-10.0 a0.75 ff000000", "0,0 480x360 r-10.0 a0.5 ff000000",
            "{\"type\":\"TintTo\",\"id\":10,\"duration\":1,\"color\":{\"r\":200,\"g\":100,\"b\":50}}",
            "0,0 480x360 r-10.0 a0.5 ff643219", "0,0 480x360 r-10.0 a0.5 ffc86432",
            "{\"type\":\"TintBy\",\"id\":11,\"duration\":1,\"delta\":{\"r\":-100,\"g\":50,\"b\":50}}",
            "0,0 480x360 r-10.0 a0.5 ff967d4b", "0,0 480x360 r-10.0 a0.5 ff649664",
            "{\"type\":\"Spawn\",\"id\":12,\"innerActions\":[" + move + ",{\"type\":\"FadeTo\",\"id\":-1,\"duration\":0.5,\"toOpacity\":0.25}]}",
            "40,0 480x360 r-10.0 a0.25 ff649664", "80,0 480x360 r-10.0 a0.25 ff649664",
            "{\"type\":\"Repeat\",\"id\":13,\"times\":2,\"innerAction\":{\"type\":\"RotateBy\",\"id\":-1,\"duration\":0.4,\"angle\":10}}",
            "80,0 480x360 r2.5 a0.25 ff649664", "80,0 480x360 r10.0 a0.25 ff649664",
            "{\"type\":\"EaseIn\",\"id\":14,\"rate\":2,\"other\":" + move + "}",
            "100,0 480x360 r10.0 a0.25 ff649664", "160,0 480x360 r10.0 a0.25 ff649664",
            "{\"type\":\"EaseOut\",\"id\":15,\"rate\":2,\"other\":" + move + "}",
            "216,0 480x360 r10.0 a0.25 ff649664", "240,0 480x360 r10.0 a0.25 ff649664",
            "{\"type\":\"Speed\",\"id\":16,\"tag\":1,\"speed\":2,\"innerAction\":" + move + "}",
            "320,0 480x360 r10.0 a0.25 ff649664", "320,0 480x360 r10.0 a0.25 ff649664",
            "{\"type\":\"Nop\",\"id\":17,\"duration\":1}", "320,0 480x360 r10.0 a0.25 ff649664", "320,0 480x360 r10.0 a0.25 ff649664",
        };
        // Each triple starts from the state the previous one left, so the cases must stay in this
        // order.
        for (int i = 0; i < cases.length; i += 3) {
            run(0, 1, cases[i]);
            // update(0) applies time 0, so the two ticks after it leave each action at 0.5 s.
            director.update(0);
            ticks(2);
            assertEquals(cases[i], cases[i + 1], state());
            // Action ids in the table run 1 to 17 in order, so the id comes from the index.
            int id = 1 + i / 3;
            // Up to ten further ticks (2.5 s) are allowed for the action to finish and leave the
            // Director.
            for (int tick = 0; tick < 10 && director.findActionWithId(id) != null; tick++) {
                ticks(1);
            }
            assertNull(cases[i], director.findActionWithId(id));
            // Worked numbers for EaseIn at rate 2: at 0.5 s, 0.5² × 80 = 20 px, so 80 + 20 = 100.
            // ResizeTo 50 gives 400x300, so halfway from 100x50 is 250x175.
            assertEquals(cases[i], cases[i + 2], state());
        }

        // a sequence calls the page back when it reaches its CallFunc
        run(0, 1, "{\"type\":\"Sequence\",\"id\":18,\"innerActions\":[" + move
                + ",{\"type\":\"Nop\",\"id\":-1,\"duration\":0.5},{\"type\":\"CallFunc\",\"id\":-1,\"callback\":\"cb\"}]}");
        director.update(0);
        ticks(4);
        assertEquals("400,0 480x360 r10.0 a0.25 ff649664", state());
        String before = AppRun.lastUrl(activity);
        ticks(1);
        assertEquals(before, AppRun.lastUrl(activity));
        ticks(1);
        assertEquals("javascript:NativeBridge.resultForCallback(\"cb\",[{\"callback\":\"cb\"}])", AppRun.lastUrl(activity));

        // a sprite sheet steps the image's viewport through its frames, twice
        run(0, 2, "{\"type\":\"SpriteSheetAnimation\",\"id\":19,\"animation\":{\"duration\":1,\"loops\":2,\"textureFrameData\":"
                + "{\"frames\":[{\"frame\":{\"x\":0,\"y\":0,\"w\":32,\"h\":32},\"rotated\":false},"
                + "{\"frame\":{\"x\":32,\"y\":0,\"w\":32,\"h\":16},\"rotated\":false}]}}}");
        Image image = (Image) activity.findViewById(2);
        // Two frames over a 1 s animation give 0.5 s, or two ticks, per frame; the viewport's
        // right and bottom are x + w and y + h, and the second loop starts again at frame 0.
        String[] viewports = {"0 0 32 32", "0 0 32 32", "32 0 64 16", "32 0 64 16", "0 0 32 32"};
        director.update(0);
        for (String viewport : viewports) {
            assertEquals(viewport, (int) image.mViewPort.left + " " + (int) image.mViewPort.top + " "
                    + (int) image.mViewPort.right + " " + (int) image.mViewPort.bottom);
            ticks(1);
        }
    }

    @Test
    public void actionsAreRemovedRetunedAndDroppedWithTheirView() throws Exception {
        start(true);
        run(3, 1, "{\"type\":\"Cyclic\",\"id\":20,\"innerAction\":{\"type\":\"RotateBy\",\"id\":-1,\"duration\":1,\"angle\":90}}");
        run(4, 1, "{\"type\":\"Speed\",\"id\":21,\"tag\":1,\"speed\":1,\"innerAction\":"
                + "{\"type\":\"FadeOut\",\"id\":-1,\"duration\":1}}");
        // an action without its id is refused, and a speed change for an unknown id is ignored
        run(4, 1, "{\"type\":\"MoveBy\",\"duration\":1,\"coords\":{\"x\":10,\"y\":10}}");
        bridge.setSpeedWithActionId("{\"id\":99,\"speed\":3}");
        AppRun.idle();
        director.update(0);
        // After update(0), six ticks make 1.5 s; the fade finishes at 1 s, so alpha is 0.
        ticks(6);
        // a cyclic action starts over and loses no time: 1.5 s at 90 degrees a second
        assertEquals("100,100 100x50 r135.0 a0.0 ff000000", state());

        bridge.removeAction(3, "{\"actionId\":20}");
        AppRun.idle();
        // After removal, a further tick leaves the rotation at 135.
        ticks(1);
        assertNull(director.findActionWithId(20));
        assertEquals(135f, target.getRotation(), 0);

        run(4, 1, "{\"type\":\"Speed\",\"id\":22,\"tag\":2,\"speed\":1,\"innerAction\":"
                + "{\"type\":\"MoveBy\",\"id\":-1,\"duration\":1,\"coords\":{\"x\":10,\"y\":0}}}");
        director.update(0);
        // One tick at speed 1 moves 20 px. The next at speed 2 runs 0.5 s of the move, or 40 px,
        // so the view ends at 160.
        ticks(1);
        bridge.setSpeedWithActionId("{\"id\":22,\"speed\":2}");
        AppRun.idle();
        ticks(1);
        assertEquals(160, ((ViewGroup.MarginLayoutParams) target.getLayoutParams()).leftMargin);
        bridge.removeAllActions(4);
        AppRun.idle();
        ticks(1);
        assertNull(director.findActionWithId(22));
        // After removeAllActions, a further tick leaves the view at 160.
        assertEquals(160, ((ViewGroup.MarginLayoutParams) target.getLayoutParams()).leftMargin);

        // the manager tied to the view drops its actions when the view is removed
        bridge.associateWithTarget(5, "{\"apiId\":0,\"targetId\":1}");
        run(5, 1, "{\"type\":\"FadeIn\",\"id\":23,\"duration\":1}");
        assertNotNull(director.findActionWithId(23));
        bridge.removeView(0, "{\"id\":1}");
        AppRun.idle();
        assertNull(director.findActionWithId(23));
    }

    @Test
    public void theDirectorStartedWithTheAppTicksActionsOnItsOwn() throws Exception {
        start(false);
        run(0, 1, "{\"type\":\"MoveTo\",\"id\":30,\"duration\":0.2,\"coords\":{\"x\":50,\"y\":50}}");
        // 50% of 800x600 puts the view at 400,300 once the Director has run the action to its end.
        DrawRun.waitFor(() -> director.findActionWithId(30) == null);
        assertEquals("400,300 100x50 r0.0 a1.0 ff000000", state());
    }

    @Test
    public void tintByStopsChannelsAtTheirEndsAndAReversedEaseKeepsItsCurve() throws Exception {
        start(true);
        // from black: red and blue pass 255, green falls below 0
        run(0, 1, "{\"type\":\"TintBy\",\"id\":40,\"duration\":1,\"delta\":{\"r\":300,\"g\":-50,\"b\":400}}");
        // update(0) and five ticks reach 1.25 s, past the 1 s duration, so each channel has
        // reached its clamped end.
        director.update(0);
        ticks(5);
        assertEquals("ffff00ff", Integer.toHexString(target.getColor()));

        // the reverse of an ease-in fade-out eases in too: alpha 0.5 ^ 0.5 after half the time
        Finite back = ((Finite) ActionFactory.create(new JSONObject("{\"type\":\"EaseIn\",\"id\":41,\"rate\":2,"
                + "\"other\":{\"type\":\"FadeOut\",\"id\":-1,\"duration\":1}}"), target)).reverse();
        // The reversed action is built with ActionFactory and run on manager 0 directly, without
        // going through the bridge.
        director.getActionManager(0).runAction(back, target);
        director.update(0);
        ticks(2);
        assertEquals(0.7071f, target.getAlpha(), 0.001f);
    }
}
