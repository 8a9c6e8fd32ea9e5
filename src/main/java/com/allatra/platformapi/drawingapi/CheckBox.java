/*
 * Implements a two-state toggle view that keeps a checked flag and swaps the URL of an attached
 * background Image between a checked and an unchecked picture. It reports each change through the
 * API handler as a DRAWING_CALLBACK message. JSON configuration arrives through modify and taps
 * arrive through onClick. Both paths end in the same flag update, image swap and optional
 * callback, and the list index set through setIndexAtListView travels with every callback.
 */
package com.allatra.platformapi.drawingapi;

import android.view.ViewGroup;

import com.allatra.platformapi.JavaBridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckBox extends View implements android.view.View.OnClickListener, Clickable, IBackground {

    private boolean _isChecked;

    private String _checkedStateUrl;

    private String _uncheckedStateUrl;

    private int _onCheckState;

    private int _indexAtListView = 0;

    /** Image where checkbox icon is placed. No value equals not set */
    private Image _background = null;

    public CheckBox(DrawingAPI api, ViewGroup parentLayout, JSONObject args) throws JSONException {
        super(api, parentLayout, args);

        // Set standard android onClick listener
        setOnClickListener(this);
    }

    @Override
    public void modify(JSONObject args) throws JSONException {
        super.modify(args);

        // Callback id from the JSON arguments; it is sent back unchanged as the "callback" field
        // of every check-state message.
        if (args.has("onCheckState")) _onCheckState = args.getInt("onCheckState");

        if (args.has("stateUrls")) {
            // The array is read by position: element 0 is the checked-state URL and element 1 the
            // unchecked one, and fewer than two elements throws JSONException.
            JSONArray stateUrlsJson = args.getJSONArray("stateUrls");
            _checkedStateUrl = stateUrlsJson.getString(0);
            _uncheckedStateUrl = stateUrlsJson.getString(1);
        }

        // Set checked state
        if (args.has("isChecked")) {

            // Setting the state from JSON notifies the callback unless the arguments explicitly
            // carry triggerOnCheckState false.
            boolean triggerOnCheckState = true;

            if (args.has("triggerOnCheckState")) triggerOnCheckState = args.getBoolean("triggerOnCheckState");

            _isChecked = args.getBoolean("isChecked");

            if (_background != null) _background.setUrl(_isChecked ? _checkedStateUrl : _uncheckedStateUrl);

            if (triggerOnCheckState) triggerOnCheckState();
        }
    }

    public void setCheckState(boolean isChecked, boolean triggerOnCheckState) {

        _isChecked = isChecked;

        if (_background != null) _background.setUrl(_isChecked ? _checkedStateUrl : _uncheckedStateUrl);

        if (triggerOnCheckState) triggerOnCheckState();
    }

    @Override
    public void setBackgroundImage(Image background) {
        // Set relevant background image
        _background = background;

        // In case the image was clicked instead of the view, pass the click on to the view
        _background.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(android.view.View v) {
                // Forwards the tap to the image's parent. When that parent is this checkbox, its
                // onClick toggles the state exactly as a direct tap would.
                View parent = (View) v.getParent();

                parent.performClick();
            }
        });
    }

    @Override
    public void onClick(android.view.View v) {
        setCheckState(!_isChecked, true);
    }

    @Override
    public void setIndexAtListView(int index) {
        this._indexAtListView = index;
    }

    public boolean isChecked() {
        return _isChecked;
    }

    /**
     * Builds a payload with the callback id, the new checked state, the list row index and, when a
     * tag is set, its string form. It queues the payload on the API handler, so delivery happens
     * on the handler's thread rather than inside the click.
     */
    private void triggerOnCheckState() {

        // Trigger check callback
        JSONObject returnJson = new JSONObject();
        try {
            returnJson.put("callback", _onCheckState);
            returnJson.put("isChecked", _isChecked).put("index", _indexAtListView);
            if (getTag() != null) {
                returnJson.put("tag", getTag().toString());
            }
            mAPI.mHandler.sendMessage(mAPI.mHandler.obtainMessage(JavaBridge.DRAWING_CALLBACK, returnJson));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
