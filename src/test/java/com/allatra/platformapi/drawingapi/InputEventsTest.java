/*
 * Drives the drawing layer through its Java-to-page bridge and checks the callbacks the page
 * receives. Each test draws views from a JSON description on an 800 by 600 drawing area made in
 * setup, then sends touch events or direct widget calls to them and reads back the newest callback
 * through last(). Button clicks are gated: after one click, further taps only report a touch end
 * until onClickHandled is called or a second passes. So the tests acknowledge clicks between
 * steps, and teardown acknowledges whatever is left before releasing the layer.
 */
package com.allatra.platformapi.drawingapi;

import static android.view.MotionEvent.ACTION_CANCEL;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;

import com.allatra.AppRun;
import com.allatra.WIGActivity;
import com.allatra.platformapi.JavaBridge;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J15: what the user does on the drawing layer reaches the page as callbacks. */
@RunWith(RobolectricTestRunner.class)
public class InputEventsTest {

    private WIGActivity activity;
    private JavaBridge.JavaScriptInterface bridge;
    /**
     * Handle returned by createDrawingAPI in setup; every drawViews call passes it to say which
     * drawing area gets the views.
     */
    private int api;

    @Before
    public void start() throws Exception {
        activity = DrawRun.start(true);
        bridge = AppRun.bridge(activity);
        api = bridge.createDrawingAPI("{\"x\":0,\"y\":0,\"width\":800,\"height\":600}");
    }

    /**
     * Acknowledges any click a test left pending before the drawing layer is released.
     */
    @After
    public void clickHandled() throws Exception {
        bridge.onClickHandled();
        AppRun.idle();
        DrawRun.release();
    }

    /** The callback id and the message of the last callback the page got. */
    private String last() throws Exception {
        String url = AppRun.lastUrl(activity);
        String prefix = "javascript:NativeBridge.resultForCallback(";
        // The page is called as the prefix, then the callback id, a comma, a JSON array and a
        // closing parenthesis; the first comma ends the id, and the array's first element is the
        // message.
        int comma = url.indexOf(',');
        JSONObject message = new JSONArray(url.substring(comma + 1, url.length() - 1)).getJSONObject(0);
        // Dropped because none of the expected strings contain it.
        message.remove("duration");
        // Gives "id message", e.g. "12 {...}"; the comparisons depend on the message listing its
        // keys in the order the JSONObject holds them.
        return url.substring(prefix.length(), comma) + " " + message;
    }

    private android.view.View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * A press and a release at one point with no time between them, which a button reports as a
     * click when no earlier click is still pending.
     */
    private void tap(android.view.View v, float x, float y) {
        v.dispatchTouchEvent(DrawRun.touch(ACTION_DOWN, x, y));
        v.dispatchTouchEvent(DrawRun.touch(ACTION_UP, x, y));
    }

    @Test
    public void buttonClickReachesThePageOnceUntilItSaysTheClickWasHandled() throws Exception {
        // Button 3 sets every pointer callback and a tag; button 4 sets only onClick 21, which
        // shows what is sent for events it has no id for.
        bridge.drawViews(api, "[{\"id\":3,\"parentId\":0,\"type\":\"button\",\"x\":10,\"y\":10,\"width\":100,\"height\":40,"
                + "\"onClick\":11,\"onMouseDown\":12,\"onTouchEnd\":13,\"onMouseOut\":14,\"tag\":\"ok\",\"zIndex\":1},"
                + "{\"id\":4,\"parentId\":0,\"type\":\"button\",\"x\":10,\"y\":60,\"width\":100,\"height\":40,\"onClick\":21,\"zIndex\":1}]");
        AppRun.idle();
        Button button = (Button) view(3);
        button.dispatchTouchEvent(DrawRun.touch(ACTION_DOWN, 5, 5));
        // The press goes to onMouseDown 12; x and y are the event's own coordinates (5,5), and the
        // message repeats its id under "callback".
        assertEquals("12 {\"x\":5,\"y\":5,\"inside\":true,\"callback\":12}", last());
        button.dispatchTouchEvent(DrawRun.touch(ACTION_UP, 5, 5));
        // The release inside the button makes the click the last message: onClick 11 with row
        // index 0 and the button's tag.
        assertEquals("11 {\"x\":5,\"y\":5,\"inside\":true,\"callback\":11,\"index\":0,\"tag\":\"ok\"}", last());

        // until the page is done with that click, taps on any button only end the touch
        tap(view(4), 6, 6);
        // Button 4 has no onTouchEnd, so the touch end it reports carries id 0.
        assertEquals("0 {\"x\":6,\"y\":6,\"inside\":true,\"callback\":0}", last());
        bridge.onClickHandled();
        AppRun.idle();
        tap(view(4), 7, 7);
        // No "tag" key appears, because button 4 was drawn without one.
        assertEquals("21 {\"x\":7,\"y\":7,\"inside\":true,\"callback\":21,\"index\":0}", last());

        // without onClickHandled, clicks come back after a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        tap(button, 8, 8);
        // substring(3) cuts "11 ", the two-digit id and its space, leaving the JSON message.
        assertEquals(11, new JSONObject(last().substring(3)).getInt("callback"));
        // Acknowledged here so the press that follows is not held back by the gate.
        bridge.onClickHandled();

        // leaving the button cancels the click
        button.dispatchTouchEvent(DrawRun.touch(ACTION_DOWN, 5, 5));
        button.dispatchTouchEvent(DrawRun.touch(ACTION_MOVE, 500, 5));
        // x 500 lies past the 100-wide button, so the move reports onMouseOut 14 with inside
        // false.
        assertEquals("14 {\"x\":500,\"y\":5,\"inside\":false,\"callback\":14}", last());
        button.dispatchTouchEvent(DrawRun.touch(ACTION_UP, 500, 5));
        // The release outside sends no onClick 11; the newest callback is still the mouse-out.
        assertEquals("14 {\"x\":500,\"y\":5,\"inside\":false,\"callback\":14}", last());
    }

    @Test
    public void longClickWaitsForTheThresholdFromTheLatestPress() throws Exception {
        // Button 3 sets no longClickThreshold; button 4 sets 500 ms.
        bridge.drawViews(api, "[{\"id\":3,\"parentId\":0,\"type\":\"button\",\"width\":100,\"height\":40,\"onClick\":11,\"onLongClick\":15},"
                + "{\"id\":4,\"parentId\":0,\"type\":\"button\",\"y\":50,\"width\":100,\"height\":40,\"onClick\":21,"
                + "\"onLongClick\":25,\"longClickThreshold\":500}]");
        AppRun.idle();
        // no threshold given: the system's long-press timeout
        view(3).dispatchTouchEvent(DrawRun.touch(ACTION_DOWN, 5, 5));
        AppRun.idle();
        view(3).dispatchTouchEvent(DrawRun.touch(ACTION_UP, 5, 5));
        // Even after the looper is idled between press and release, the release reports onClick
        // 11, not onLongClick 15.
        assertEquals("11 {\"x\":5,\"y\":5,\"inside\":true,\"callback\":11,\"index\":0}", last());
        bridge.onClickHandled();
        // a tap, then a press of 300 ms 300 ms later: two clicks, no long click
        tap(view(4), 5, 5);
        // Without this, the second press would only report a touch end under the click gate.
        bridge.onClickHandled();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        view(4).dispatchTouchEvent(DrawRun.touch(ACTION_DOWN, 6, 6));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        view(4).dispatchTouchEvent(DrawRun.touch(ACTION_UP, 6, 6));
        // Had the 500 ms been counted from the first tap, 300 + 300 = 600 ms would have passed and
        // onLongClick 25 would have fired; counted from the latest press, only 300 ms passed, so
        // onClick 21 is reported.
        assertEquals("21 {\"x\":6,\"y\":6,\"inside\":true,\"callback\":21,\"index\":0}", last());
    }

    @Test
    public void clickableTextAndTypedTextAreReported() throws Exception {
        // Text 2 holds two clickables, the second wrapping a bold tag; text 5 quotes its id and
        // adds an unused attribute; editText 7 allows 2 rows of 4 columns.
        bridge.drawViews(api, "[{\"id\":2,\"parentId\":0,\"type\":\"text\",\"width\":300,\"height\":40,\"fontSize\":20,"
                + "\"onClickableClicked\":77,\"text\":\"Say <clickable id=w1>hello</clickable> <clickable id=w2><b>world</b></clickable>\"},"
                + "{\"id\":5,\"parentId\":0,\"type\":\"text\",\"width\":300,\"height\":40,\"fontSize\":20,"
                + "\"onClickableClicked\":78,\"text\":\"<clickable id=\\\"q1\\\" class=a>Hi</clickable>\"},"
                + "{\"id\":7,\"parentId\":0,\"type\":\"editText\",\"width\":200,\"height\":40,\"text\":\"ab\",\"rows\":2,\"cols\":4,"
                + "\"onTextChanged\":41}]");
        AppRun.idle();
        android.widget.TextView textView = ((Text) view(2)).mTextView;
        Spanned shown = (Spanned) textView.getText();
        // The clickable and b tags are taken out of the shown text.
        assertEquals("Say hello world", shown.toString());
        ClickableSpan[] spans = shown.getSpans(0, shown.length(), ClickableSpan.class);
        assertEquals(2, spans.length);
        spans[1].onClick(textView);
        // index 56 is where the clickable's content starts in the markup, just after its
        // 17-character opening tag at 39; textIndex 59 is where "world" itself starts, past the
        // 3-character b tag.
        assertEquals("77 {\"callback\":77,\"id\":\"w2\",\"index\":56,\"text\":\"world\",\"textIndex\":59}", last());
        spans[0].onClick(textView);
        // For "hello" no inner tag comes first, so index and textIndex are both 21: "Say " plus
        // the 17-character opening tag.
        assertEquals("77 {\"callback\":77,\"id\":\"w1\",\"index\":21,\"text\":\"hello\",\"textIndex\":21}", last());
        ClickableSpan quoted = ((Spanned) ((Text) view(5)).mTextView.getText()).getSpans(0, 2, ClickableSpan.class)[0];
        quoted.onClick(((Text) view(5)).mTextView);
        // The id is reported without its quotes; the content starts at 27, after the 27-character
        // opening tag, and the class attribute shows up nowhere in the message.
        assertEquals("78 {\"callback\":78,\"id\":\"q1\",\"index\":27,\"text\":\"Hi\",\"textIndex\":27}", last());

        android.widget.TextView field = ((EditText) view(7)).mTextView;
        field.setText("abcd\nxy");
        // The whole new text is sent to onTextChanged 41.
        assertEquals("41 {\"text\":\"abcd\\nxy\",\"callback\":41}", last());
        // an edit past 4 columns or 2 rows is undone
        field.setText("abcde\nxy");
        // "abcde" is 5 characters on one line, over the 4 columns, so the field goes back to the
        // last accepted text.
        assertEquals("abcd\nxy", field.getText().toString());
        field.setText("abcd\nxy\nz");
        // Three lines exceed the 2 rows, so the text is restored again.
        assertEquals("abcd\nxy", field.getText().toString());
    }

    @Test
    public void dragsChecksScrollsAndListRowClicksAreReported() throws Exception {
        // Draws a draggable, a checkbox, a vertical 100x100 scroll view around a 100x400 child,
        // and a list view whose two data rows each build a button with onClick 91.
        bridge.drawViews(api, "[{\"id\":8,\"parentId\":0,\"type\":\"draggable\",\"width\":50,\"height\":50,\"onDrag\":51,\"onDragEnd\":52},"
                + "{\"id\":9,\"parentId\":0,\"type\":\"checkBox\",\"width\":30,\"height\":30,\"onCheckState\":61,\"tag\":\"cb\"},"
                + "{\"id\":6,\"parentId\":0,\"type\":\"scrollView\",\"width\":100,\"height\":100,\"scrollMode\":\"vertical\","
                + "\"onScrollEndCallback\":31,\"zIndex\":1},"
                + "{\"id\":60,\"parentId\":6,\"type\":\"view\",\"width\":100,\"height\":400,\"zIndex\":1},"
                + "{\"id\":11,\"parentId\":0,\"type\":\"listView\",\"width\":200,\"height\":200,\"itemTemplate\":"
                + "{\"type\":\"listViewItem\",\"width\":100,\"height\":10,\"childViews\":[{\"type\":\"button\",\"tag\":\"b\","
                + "\"width\":100,\"height\":100,\"onClick\":91}]},\"data\":[{},{}]}]");
        AppRun.idle();
        android.view.View drag = view(8);
        drag.dispatchTouchEvent(DrawRun.touch(ACTION_DOWN, 5, 5));
        drag.dispatchTouchEvent(DrawRun.touch(ACTION_MOVE, 15, 25));
        // Press at (5,5), move to (15,25): the drag reports the step (10,20), not the position.
        assertEquals("51 {\"callback\":51,\"x\":10,\"y\":20}", last());
        drag.dispatchTouchEvent(DrawRun.touch(ACTION_MOVE, 12, 20));
        // From (15,25) to (12,20) gives (-3,-5), so each step is measured from the previous move,
        // not from the press.
        assertEquals("51 {\"callback\":51,\"x\":-3,\"y\":-5}", last());
        drag.dispatchTouchEvent(DrawRun.touch(ACTION_UP, 12, 20));
        // The release ends the drag with onDragEnd 52 and no coordinates.
        assertEquals("52 {\"callback\":52}", last());
        // a parent that takes the gesture over cancels it: the drag ends too
        drag.dispatchTouchEvent(DrawRun.touch(ACTION_DOWN, 5, 5));
        drag.dispatchTouchEvent(DrawRun.touch(ACTION_MOVE, 15, 25));
        drag.dispatchTouchEvent(DrawRun.touch(ACTION_CANCEL, 15, 25));
        assertEquals("52 {\"callback\":52}", last());

        view(9).performClick();
        // Each performClick flips the box and reports the new isChecked state with its index and
        // tag.
        assertEquals("61 {\"callback\":61,\"isChecked\":true,\"index\":0,\"tag\":\"cb\"}", last());
        view(9).performClick();
        assertEquals("61 {\"callback\":61,\"isChecked\":false,\"index\":0,\"tag\":\"cb\"}", last());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Touches are sent to view 6's first child, not to view 6 itself.
        ViewGroup scroller = (ViewGroup) ((ViewGroup) view(6)).getChildAt(0);
        // a finger drag up from y 90 to 10: the scroll view takes the gesture once it moves past the touch slop
        scroller.dispatchTouchEvent(DrawRun.touch(ACTION_DOWN, 50, 90));
        for (int y = 80; y >= 10; y -= 10) {
            scroller.dispatchTouchEvent(DrawRun.touch(ACTION_MOVE, 50, y));
        }
        scroller.dispatchTouchEvent(DrawRun.touch(ACTION_UP, 50, 10));
        // The scroll end is found by polling, so the clock is moved 200 ms on before the callback
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // maxY is the 400-high content, not the furthest scroll offset; diffY equals y because the
        // view started at 0.
        assertEquals("31 {\"callback\":31,\"x\":0,\"y\":60,\"maxX\":100,\"maxY\":400,\"diffX\":0,\"diffY\":60}", last());
        // a drag released while the end of the one before is still polled: one end
        for (int i = 0; i < 2; i++) {
            scroller.dispatchTouchEvent(DrawRun.touch(ACTION_DOWN, 50, 90));
            for (int y = 80; y >= 10; y -= 10) {
                scroller.dispatchTouchEvent(DrawRun.touch(ACTION_MOVE, 50, y));
            }
            scroller.dispatchTouchEvent(DrawRun.touch(ACTION_UP, 50, 10));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("31 {\"callback\":31,\"x\":0,\"y\":220,\"maxX\":100,\"maxY\":400,\"diffX\":0,\"diffY\":80}", last());

        android.widget.ListView list = (android.widget.ListView) ((ViewGroup) view(11)).getChildAt(0);
        // getView builds row 1 from the adapter and the tap goes to its button, found by the tag
        // "b".
        tap(list.getAdapter().getView(1, null, list).findViewWithTag("b"), 5, 5);
        // The click carries the row position, 1, as index along with the template's tag.
        assertEquals("91 {\"x\":5,\"y\":5,\"inside\":true,\"callback\":91,\"index\":1,\"tag\":\"b\"}", last());
    }
}
