/*
 * Builds a script-driven scrolling list by wrapping an Android ListView inside this view. Once
 * that inner list is attached as a child, the hierarchy listener reads the row template and data
 * from the constructor arguments. Each data item is a JSON object that maps view tags to sections
 * of properties. These are parsed into Section arrays, which JSArrayAdapter applies to
 * ListViewItem rows created from the template. Property objects remember the values they replaced,
 * so a recycled row can be restored before new data is applied. A later modify can replace items
 * by index, report the first visible position to the script, or scroll to a position.
 */
package com.allatra.platformapi.drawingapi;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.allatra.platformapi.JavaBridge;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Allatra list.
 * <p/>
 * This class shows a list of items built from a template layout and filled with data.
 */
public class ListView extends View {

    /**
     * Set only when the inner list is attached, so it exists before modify handles itemsToUpdate.
     */
    private JSArrayAdapter _dataAdapter;
    private android.widget.ListView _listView;

    /**
     * @param api    The API that will be used.
     * @param parent The parent of this view.
     * @param args   Arguments
     * @throws org.json.JSONException
     */
    ListView(final DrawingAPI api, ViewGroup parent, final JSONObject args) throws JSONException {
        super(api, parent, args, true);

        final ListView thisListView = this;
        // The listener is registered before addView below, so it sees the inner list being added.
        // Row setup is deferred until that moment.
        this.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {

            @Override
            public void onChildViewRemoved(android.view.View parent, android.view.View child) {

            }

            @Override
            public void onChildViewAdded(android.view.View parent, android.view.View child) {
                // Only the inner list triggers setup; other children added to this group are
                // ignored here.
                if (child == _listView) {
                    try {
                        JSONArray data = args.getJSONArray("data");
                        JSONObject layoutJson = args.getJSONObject(DrawingAPI.JSONKey.ITEMTEMPLATE);

                        // -1 means no oddItemColor was given, and applyBackground then leaves row
                        // colours alone.
                        int oddItemColor = -1;
                        if (args.has("oddItemColor")) {
                            // Color.parseColor accepts forms such as #RRGGBB. An unknown string
                            // throws IllegalArgumentException, which is not a JSONException and
                            // escapes this catch.
                            oddItemColor = Color.parseColor(args.getString("oddItemColor"));
                        }

                        boolean updateCachedItems = false;
                        if (args.has("updateCachedItems")) {
                            updateCachedItems = args.getBoolean("updateCachedItems");
                        }

                        // The template keeps the layout JSON and this list as parent; rows are
                        // built from it later, one fresh copy per row.
                        TemplateView templateView = new TemplateView(api, thisListView, layoutJson);
                        initListItems(templateView, data, oddItemColor, updateCachedItems);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        _listView = new android.widget.ListView(this.getContext());

        // The top and bottom margins become padding of the inner list. Clipping is turned off so
        // rows scroll through the padded area instead of being cut at its edge.
        if (args.has("marginParams")) {
            JSONObject marginJson = args.getJSONObject("marginParams");
            int bottomMargin = 0;
            int topMargin = 0;

            if (marginJson.has("bottomMargin")) {
                bottomMargin = marginJson.getInt("bottomMargin");
            }
            if (marginJson.has("topMargin")) {
                topMargin = marginJson.getInt("topMargin");
            }
            _listView.setPadding(0, topMargin, 0, bottomMargin);
            _listView.setClipToPadding(false);
        }
        // Adding the inner list fires onChildViewAdded above, so the adapter is built here, before
        // modify runs.
        this.addView(_listView);
        // Because the adapter already exists, the first args may already carry itemsToUpdate or
        // firstItemPosition.
        modify(args);
    }

    /**
     * Maps a section key to its Property, or to null for an unknown key. The data is cast to the
     * type the key needs, so fontSize must be a JSON integer and isChecked a boolean; otherwise a
     * ClassCastException follows. For example, 12.5 arrives as a Double and fails the int cast.
     */
    private Property createProperty(String propertyName, Object data) {
        if (propertyName.equals(PropertyName.BACKGROUND_COLOR)) {
            return new PropertyBackgroundColor((String) data);

        } else if (propertyName.equals(PropertyName.FOREGROUND_COLOR)) {
            return new PropertyForegroundColor((String) data);

        } else if (propertyName.equals(PropertyName.TEXT)) {
            return new PropertyText((String) data);

        } else if (propertyName.equals(PropertyName.FONT_SIZE)) {
            return new PropertyFontSize((int) data);

        } else if (propertyName.equals(PropertyName.IMAGE_URL)) {
            return new PropertyImageUrl((String) data);

        } else if (propertyName.equals(PropertyName.CHECKBOX_STATE)) {
            return new PropertyCheckBoxState((boolean) data);

        }

        return null;
    }

    /**
     * Each known key of the section object becomes one Property; other keys are skipped. The tag is
     * the tag of the view in the row that they change.
     */
    private Section createSection(String tag, JSONObject sectionJson) throws JSONException {
        Iterator<?> keys = sectionJson.keys();

        ArrayList<Property> props = new ArrayList<ListView.Property>();

        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object data = sectionJson.get(key);

            Property prop = createProperty(key, data);
            if (prop != null)
                props.add(prop);
        }

        return new Section(tag, props);
    }

    /**
     * Gives one Section per key, so the array length equals the number of keys. Every value must
     * itself be a JSON object, or getJSONObject throws. For example,
     * {"title":{"text":"A"},"icon":{"url":"x.png"}} yields two sections, tagged title and icon.
     */
    private ListView.Section[] extractDataItem(JSONObject dataItemJson) throws JSONException {
        int size = dataItemJson.length();
        ListView.Section[] sections = new ListView.Section[size];

        Iterator<?> keys = dataItemJson.keys();
        int i = 0;
        while (keys.hasNext()) {
            String key = (String) keys.next();
            JSONObject sectionJson = dataItemJson.getJSONObject(key);
            sections[i] = createSection(key, sectionJson);

            i++;
        }
        return sections;
    }

    /**
     * Keeps the order of the JSON array, so element i of the result becomes row i of the list.
     */
    private ArrayList<Section[]> extractData(JSONArray dataJson) throws JSONException {
        ArrayList<Section[]> items = new ArrayList<ListView.Section[]>();

        int size = dataJson.length();
        for (int i = 0; i < size; i++) {
            JSONObject itemJson = dataJson.getJSONObject(i);
            items.add(extractDataItem(itemJson));
        }
        return items;
    }

    /**
     * If any item throws a JSONException, items keeps its empty initial value, and the list shows
     * no rows rather than a partial list.
     */
    private void initListItems(final TemplateView templateView, JSONArray data, int oddItemColor, boolean updateCachedItems) {
        ArrayList<Section[]> items = new ArrayList<Section[]>();

        try {
            items = extractData(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The adapter holds this same list object, so updateItems changes the rows it shows.
        _dataAdapter = new JSArrayAdapter(_listView.getContext(), templateView, items, oddItemColor, updateCachedItems);
        _listView.setAdapter(_dataAdapter);
    }

    @Override
    protected int getChildViewCount() {
        // The inner Android list is a real child but not a script view, so it is left out of the
        // count. With two script children, the group holds three children and this returns 2.
        return super.getChildViewCount() - 1;
    }

    /**
     * Example: with the inner list at child 0, script index 0 maps to child 1. With a script child
     * at 0 and the list at 1, index 0 stays 0 and index 1 maps to 2.
     */
    @Override
    protected View getChildViewAt(int index) {
        // The internal list is skipped too, wherever the script's children were placed around it.
        return super.getChildViewAt(index < indexOfChild(_listView) ? index : index + 1);
    }

    @Override
    public void modify(JSONObject args) throws JSONException {
        super.modify(args);

        // indexes and data are paired by position, so indexes[i] receives data[i]. An index
        // outside the current items, or data shorter than indexes, makes the update throw.
        if (args.has("itemsToUpdate")) {
            JSONObject items = args.getJSONObject("itemsToUpdate");

            JSONArray indexesJson = items.getJSONArray("indexes");
            JSONArray dataJson = items.getJSONArray("data");

            ArrayList<ListView.Section[]> toUpdate = extractData(dataJson);
            int[] indexes = new int[indexesJson.length()];

            for (int i = 0; i < indexes.length; i++) {
                indexes[i] = indexesJson.getInt(i);
            }
            _dataAdapter.updateItems(indexes, toUpdate);

            System.out.print("done!");
        }

        // The first visible position goes back to the script as a DRAWING_CALLBACK message on the
        // API handler, for example {"callback":3,"position":12}.
        if (args.has("getFirstItemPositionCallback")) {
            int callbackId = args.getInt("getFirstItemPositionCallback");
            int position = _listView.getFirstVisiblePosition();

            JSONObject positionJson = new JSONObject();
            positionJson.put("callback", callbackId).put("position", position);

            mAPI.mHandler.sendMessage(mAPI.mHandler.obtainMessage(JavaBridge.DRAWING_CALLBACK, positionJson));
        }

        if (args.has("firstItemPosition")) {
            int position = args.getInt("firstItemPosition");
            // Positions the given row at the top of the list.
            _listView.setSelection(position);
        }
    }

    /**
     * The resource id -1 is never used for inflation, because getView builds every row from the
     * template itself.
     */
    public class JSArrayAdapter extends ArrayAdapter<ListView.Section[]> {

        private final ArrayList<ListView.Section[]> _values;
        private final TemplateView _templateView;
        private int _evenItemColor;
        private int _oddItemColor;
        private boolean _updateCachedItems;

        public JSArrayAdapter(Context context, TemplateView templateView, ArrayList<ListView.Section[]> list, int oddItemColor, boolean updateCachedItems) {
            super(context, -1, list);
            _oddItemColor = oddItemColor;
            _values = list;
            _templateView = templateView;
            _updateCachedItems = updateCachedItems;
        }

        /**
         * The even colour is read from each newly created row, before any data is applied, so it
         * is the template's own background.
         */
        private ViewGroup createTemplateView() {
            BaseView view = (BaseView) _templateView.create();
            _evenItemColor = view.getColor();
            return view;
        }

        /**
         * Positions are zero-based, so rows 0, 2 and 4 get oddItemColor while rows 1, 3 and 5 are
         * set back to the template colour. That reset matters because a recycled row may still
         * carry oddItemColor. Nothing changes when no oddItemColor was given.
         */
        private void applyBackground(int position, ListViewItem item) {
            if (position % 2 == 0) {
                if (_oddItemColor != -1) {
                    item.setColor(_oddItemColor);
                }
            } else {
                if (_oddItemColor != -1) {
                    item.setColor(_evenItemColor);
                }
            }
        }

        @Override
        public android.view.View getView(int position, android.view.View convertView, ViewGroup parent) {
            ListViewItem item;

            // convertView is a row this adapter built earlier, so it is reused and only its
            // properties are replaced.
            if (convertView != null) {
                item = (ListViewItem) convertView;
            } else {
                item = (ListViewItem) createTemplateView();
            }

            // With updateCachedItems, the row first undoes the values its previous data applied,
            // then applies the new sections.
            item.applyProperties(_values.get(position), _updateCachedItems);
            applyBackground(position, item);
            // Passes the row position to each Clickable registered in the row, so clicks report
            // the current item.
            item.setIndex(position);
            return item;
        }

        public void updateItems(int[] indexes, ArrayList<Section[]> items) {
            for (int i = 0; i < indexes.length; i++) {
                _values.set(indexes[i], items.get(i));
            }
            // Redraws the visible rows so the replaced items appear.
            this.notifyDataSetChanged();
        }
    }

    private class TemplateView {

        DrawingAPI _api;
        BaseView _parent;
        JSONObject _layoutJson;

        public TemplateView(DrawingAPI api, BaseView parent, JSONObject layoutJson) {
            this._api = api;
            this._parent = parent;
            this._layoutJson = layoutJson;
        }

        /**
         * Works on a copy because deserializers rewrite args in place. ListViewItem.deserialize,
         * for example, turns width 50 with a parent 600 wide into 300. Reusing the original would
         * scale that 300 again. A JSONException yields null.
         */
        public ViewGroup create() {
            ViewGroup view = null;
            try {
                JSONObject copy = new JSONObject(_layoutJson.toString());
                view = _api.createLayout2(copy, _parent, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return view;
        }
    }

    /**
     * Holds the changes for one tagged view within a row. The view is looked up by tag on each
     * apply, so a Section works on any row made from the template.
     */
    class Section {

        private String _tag;
        private ArrayList<Property> _properties;

        public Section(String tag, ArrayList<Property> properties) {
            this._tag = tag;
            this._properties = properties;
        }

        public void apply(ViewGroup templateView) {
            View view = extractView(templateView);
            for (int i = 0; i < _properties.size(); i++) {
                _properties.get(i).apply(view);
            }
        }

        public String getTag() {
            return _tag;
        }

        public void undo() {
            for (int i = 0; i < _properties.size(); i++) {
                _properties.get(i).undo();
            }
        }

        private View extractView(ViewGroup templateView) {
            // Matches the tag against the row itself and all of its descendants.
            return (View) templateView.findViewWithTag(_tag);
        }
    }

    /**
     * Records the view it changed so that undo can restore it. undo does nothing before apply, and
     * it clears the record so that a second undo has no effect.
     */
    abstract class Property {

        protected View _changedView = null;

        public void apply(View view) {
            _changedView = view;
        }

        abstract void undo();
    }

    class PropertyBackgroundColor extends Property {

        private int _originalColor;
        private String _color;

        public PropertyBackgroundColor(String color) {
            this._color = color;
        }

        @Override
        public void apply(View view) {
            super.apply(view);
            // The colour before this change is kept for undo.
            _originalColor = view.getColor();
            view.setColor(Color.parseColor(_color));
        }
        @Override
        public void undo() {
            if (_changedView != null) {
                _changedView.setColor(_originalColor);
                _changedView = null;
            }
        }
    }

    class PropertyForegroundColor extends Property {

        private int _originalColor;
        private String _color;

        public PropertyForegroundColor(String color) {
            this._color = color;
        }

        @Override
        public void apply(View view) {
            super.apply(view);
            // Reads the current colour from the inner TextView, so the tagged view must be a
            // BaseText.
            _originalColor = ((BaseText) view).mTextView.getCurrentTextColor();
            ((BaseText) view).setTextColor(Color.parseColor(_color));
        }

        @Override
        public void undo() {
            if (_changedView != null) {
                ((BaseText) _changedView).setTextColor(_originalColor);
                _changedView = null;
            }
        }
    }

    class PropertyText extends Property {

        private String _text;

        public PropertyText(String text) {
            this._text = text;
        }

        @Override
        public void apply(View view) {
            super.apply(view);
            ((Text) view).setText(_text);
        }

        @Override
        public void undo() {
            if (_changedView != null) {
                ((Text) _changedView).setText("");
                _changedView = null;
            }
        }
    }

    class PropertyFontSize extends Property {

        private float _originalFontSize;
        private float _fontSize;

        /**
         * The script gives whole numbers, which are held as float for setFontSize.
         */
        public PropertyFontSize(int fontSize) {
            this._fontSize = fontSize;
        }

        @Override
        public void apply(View view) {
            super.apply(view);
            _originalFontSize = ((Text) view).getFontSize();
            ((Text) view).setFontSize(_fontSize);
        }

        @Override
        public void undo() {
            if (_changedView != null) {
                ((Text) _changedView).setFontSize(_originalFontSize);
                _changedView = null;
            }
        }
    }

    class PropertyImageUrl extends Property {

        private String _url;

        public PropertyImageUrl(String url) {
            this._url = url;
        }

        @Override
        public void apply(View view) {
            super.apply(view);
            ((Image) view).setUrl(_url);
        }

        @Override
        public void undo() {
            if (_changedView != null) {
                ((Image) _changedView).setUrl("");
                _changedView = null;
            }
        }
    }

    class PropertyCheckBoxState extends Property {

        private boolean _originalCheckSatate;
        private boolean _checkState;

        public PropertyCheckBoxState(boolean checkState) {
            this._checkState = checkState;
        }

        @Override
        public void apply(View view) {
            super.apply(view);
            // The earlier state is saved for undo; apply and undo both call setCheckState with
            // false as its second argument.
            _originalCheckSatate = ((CheckBox) view).isChecked();
            ((CheckBox) view).setCheckState(_checkState, false);
        }

        @Override
        public void undo() {
            if (_changedView != null) {
                ((CheckBox) _changedView).setCheckState(_originalCheckSatate, false);
                _changedView = null;
            }
        }
    }

    /**
     * The JSON keys recognised inside a section. createProperty compares against these, and any
     * other key is skipped.
     */
    class PropertyName {

        public static final String BACKGROUND_COLOR = "bgColor";
        public static final String FOREGROUND_COLOR = "fgColor";
        public static final String TEXT = "text";
        public static final String FONT_SIZE = "fontSize";
        public static final String IMAGE_URL = "url";
        public static final String CHECKBOX_STATE = "isChecked";
    }
}
