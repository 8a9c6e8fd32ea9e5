package com.allatra.platformapi.drawingapi;

import android.view.ViewGroup;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Allatra list item.
 * <p/>
 * This is a row of a list view, filled from the list's data sections.
 */
public class ListViewItem extends View {
    /**
     * Created on the first addResponder, so getResponders returns null until then.
     */
    private ArrayList<Clickable> _responders = null;
    private ListView.Section[] _appliedProperties = null;

    /**
     * @param api    The API that will be used.
     * @param parent The parent of this view.
     * @param args   Arguments
     * @throws org.json.JSONException
     */
    ListViewItem(final DrawingAPI api, ViewGroup parent, JSONObject args) throws JSONException {
        super(api, parent, args);
    }

    public void addResponder(Clickable responder) {
        if (_responders == null) {
            _responders = new ArrayList<Clickable>();
        }
        _responders.add(responder);
    }

    public ArrayList<Clickable> getResponders() {
        return _responders;
    }

    public void setIndex(int index) {
        if (_responders != null) {
            for (Clickable responder : _responders) {
                responder.setIndexAtListView(index);
            }
        }
    }

    /**
     * Undoing the previous sections first resets a recycled row. Without updateCachedItems nothing
     * is recorded or undone.
     */
    public void applyProperties(ListView.Section[] sections, boolean updateCachedItems) {
        if (updateCachedItems && _appliedProperties != null) {
            for (int i = 0; i < _appliedProperties.length; i++) {
                _appliedProperties[i].undo();
            }
        }
        for (int i = 0; i < sections.length; i++) {
            sections[i].apply(this);
        }
        if (updateCachedItems) {
            _appliedProperties = sections;
        }
    }

    /**
     * Deserializes the JSON arguments.
     *
     * @param parent The current parent.
     * @param args   The object of arguments to deserialize.
     * @throws org.json.JSONException
     */
    static void deserialize(JSONObject args, BaseView parent) throws JSONException {

        RootView root = RootView.get();
        if (args.has("width")) {
            // Width is a percentage of the parent's width and height a percentage of the root's
            // height, e.g. 50 with a parent 720 wide gives 360. The args are overwritten in place.
            args.put("width", (int) (((float) args.getInt("width") / 100) * parent.width));
        }
        if (args.has("height")) {
            args.put("height", (int) (((float) args.getInt("height") / 100) * root.height));
        }
        deserializePosition(args, parent);
        deserializeBorder(args, parent);
    }
}
