/*
 * Wraps a text view inside the bordered BaseView container and maps JSON text properties onto it.
 * These are font family, horizontal and vertical alignment, and color, and modify applies them
 * after the base class has set size and border. It keeps index 0 out of the child-view list so
 * that child indexing, border repositioning and removal in BaseView skip that slot. On request it
 * can also report getCurrentState back through the drawing handler. deserialize turns a font size
 * given as a percentage of height into pixels.
 */
package com.allatra.platformapi.drawingapi;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allatra.platformapi.JavaBridge;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseText extends View {

    /**
     * Sized to the content width and height (border excluded) and placed at (0,0) inside the
     * border whenever modify sees size or border changes.
     */
    protected TextView mTextView;
    /**
     * Gravity bits kept separately so that changing one axis keeps the other; both are ORed
     * together when applied.
     */
    protected int horizontalAlign = Gravity.NO_GRAVITY;
    protected int verticalAlign = Gravity.NO_GRAVITY;

    protected BaseText(DrawingAPI drawingAPI, ViewGroup superView,
                       JSONObject json, boolean fromSubclass) throws JSONException {
        // The superclass is always told a subclass is constructing, so the base modify is not run
        // here.
        super(drawingAPI, superView, json, true);
    }

    public BaseText(DrawingAPI drawingAPI, ViewGroup superView,
                    JSONObject json) throws JSONException {
        this(drawingAPI, superView, json, false);
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void modify(JSONObject args) throws JSONException {
        // Runs first so width, height and border are already updated before the text view is
        // resized or repositioned below.
        super.modify(args);

        if (args.has("width") || args.has("height")) {
            Utils.setSize(mTextView, width, height);
        }

        if (args.has("border")) {
            // The text view's margins include the border width, so a changed border must shift it
            // back to just inside the new border.
            repositionChild(mTextView, 0, 0);
        }

        String arg;
        if (args.has("fontFamily")) {
            arg = args.getString("fontFamily");
            Typeface newFont;
            String locase = arg.toLowerCase();
            // The four generic family names go straight to Typeface.create; any other value is
            // treated as a .ttf file name under the app's font assets.
            if (locase.equals("sans") || locase.equals("serif") ||
                    locase.equals("sans-serif") || locase.equals("monospace")) {
                newFont = Typeface.create(locase, Typeface.NORMAL);
            } else {
                try {
                    newFont = Typeface.createFromAsset(getParentView().getContext().getAssets(),
                            "cloudapp/staticResources/common/fonts/" + arg + ".ttf");
                } catch (RuntimeException e) {
                    Log.e("Allatra", "Cannot find the font " + arg);
                    newFont = Typeface.create("sans", Typeface.NORMAL);
                }
            }
            mTextView.setTypeface(newFont, Typeface.NORMAL);
        }
        if (args.has("textAlign")) {
            arg = args.getString("textAlign");
            // Justify has no gravity equivalent and is shown left-aligned; an unknown value keeps
            // the previous horizontal gravity but still reapplies it.
            if (arg.equals("center"))
                horizontalAlign = Gravity.CENTER_HORIZONTAL;
            else if (arg.equals("left") || arg.equals("justify"))
                horizontalAlign = Gravity.LEFT;
            else if (arg.equals("right"))
                horizontalAlign = Gravity.RIGHT;
            UpdateGravity();
        }
        if (args.has("verticalTextAlign")) {
            arg = args.getString("verticalTextAlign");
            if (arg.equals("middle"))
                verticalAlign = Gravity.CENTER_VERTICAL;
            else if (arg.equals("top"))
                verticalAlign = Gravity.TOP;
            else if (arg.equals("bottom"))
                verticalAlign = Gravity.BOTTOM;
            // Combines with the stored horizontal gravity; an unknown value keeps the previous
            // vertical gravity.
            mTextView.setGravity(horizontalAlign | verticalAlign);
        }
        if (args.has("color")) {
            setTextColor(args.getInt("color"));
        }
        if (args.has("getCurrentStateCallback")){
            // Posted to the text view's queue so the state is read after this modify call has
            // finished, then sent as a drawing callback tagged with the requested callback id.
            mTextView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject curState = getCurrentState();
                        curState.put("callback",args.getInt("getCurrentStateCallback"));
                        mAPI.mHandler.sendMessage(mAPI.mHandler.obtainMessage(
                                JavaBridge.DRAWING_CALLBACK,
                                curState
                        ));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    /**
     * Supplies the JSON payload for the getCurrentStateCallback reply; the callback id is added to
     * whatever object is returned.
     */
    abstract JSONObject getCurrentState();

    public void setTextColor(Integer color) {
        mTextView.setTextColor(color);
    }

    protected void UpdateGravity() {
        mTextView.setGravity(horizontalAlign | verticalAlign);
    }

    /**
     * The child at index 0 is hidden from the child-view API, so index i here maps to native child
     * i + 1.
     */
    @Override
    protected View getChildViewAt(int index) {
        return super.getChildViewAt(index + 1);
    }

    /**
     * One less than the native count to match the shifted indexing in getChildViewAt.
     */
    @Override
    protected int getChildViewCount() {
        return super.getChildViewCount() - 1;
    }

    /**
     * New child views are inserted after the reserved first slot.
     */
    @Override
    protected void addChildView(View v, int index) {
        super.addChildView(v, index + 1);
    }

    static void deserialize(JSONObject json, BaseView instance) throws JSONException {
        View.deserialize(json, instance);

        if (json.has("fontSize")) {
            // Font size arrives as a percentage of the element height and is stored in pixels; for
            // example fontSize 50 with height 40 becomes 20. A missing height makes getInt throw.
            json.put("fontSize", json.getDouble("fontSize") / 100 * json.getInt("height"));
        }
    }
}
