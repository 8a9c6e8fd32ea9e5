/*
 * Stacks subviews along one axis, horizontally unless told to be vertical, using positions and
 * sizes in percent of this view. Each subview is created through the API with its axis position
 * set to a running total that grows by its size plus the spacing. A text view's size comes from
 * its measured width instead of its declared size. After layout, and again after a tagged text
 * view's text changes and the row is restacked in pixels, "center" alignment shifts every subview
 * so the group sits in the middle.
 */
package com.allatra.platformapi.drawingapi;

import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QLinearView extends View {

    private boolean _isVertical;
    private String _alignment;
    /**
     * Gap between neighbouring subviews, in percent of this view's size along the axis.
     */
    private float _spacing;
    private BaseView[] _subviews;
    /**
     * Running axis position, in percent, for the next subview that addSubview creates.
     */
    private float _currentPos = 0;

    protected QLinearView(DrawingAPI api, ViewGroup parentVG, JSONObject args)
            throws JSONException {
        super(api, parentVG, args);
    }

    protected int getRelativeSize(int parentD, int relativeSizeInPercents) {
        // Integer arithmetic truncates: a parent of 250 at 30 percent gives 75, and 333 at 10
        // percent gives 33.
        return parentD * relativeSizeInPercents / 100;
    }

    @Override
    public void modify(JSONObject newState) throws JSONException {
        super.modify(newState);
        // Alignment defaults to "left", which applyAlignment leaves unshifted.
        if (_alignment == null) {
            _alignment = "left";
        }

        // Orientation can only be switched to vertical here; no value switches it back.
        if (newState.has("orientation") && newState.get("orientation").equals("vertical")) {
            _isVertical = true;
        }

        if (newState.has("spacing")) {
            _spacing = (float)newState.getDouble("spacing");
        }

        if (newState.has("alignment")) {
            _alignment = newState.getString("alignment");
        }

        if (newState.has("subviews")) {
            JSONArray jsonSubViews = newState.getJSONArray("subviews");
            BaseView[] subViews = new BaseView[jsonSubViews.length()];

            // Subviews are created in array order, because each position depends on the sizes of
            // the subviews before it.
            for (int i = 0; i < jsonSubViews.length(); i++) {
                JSONObject subViewArgs = jsonSubViews.getJSONObject(i);
                subViews[i] = addSubview(subViewArgs);
            }

            _subviews = subViews;
            applyAlignment(subViews);

        }
        if (newState.has("textToUpdate")) {
            JSONObject textToUpdate = newState.getJSONObject("textToUpdate");
            String textViewTag = textToUpdate.getString("tag");
            String text = textToUpdate.getString("text");
            try {
                // A tag that matches a non-text view turns the ClassCastException into an
                // IllegalArgumentException.
                final Text textView = (Text)this.findViewWithTag(textViewTag);
                textView.setText(text);
                recalculateAlignment();
            } catch (ClassCastException e) {
                throw new IllegalArgumentException("could apply a text only for a textView widget");
            }
        }
    }

    private String getSizeDimension() {
        return _isVertical ? "height" : "width";
    }

    private String getPosDimension() {
        return _isVertical ? "y" : "x";
    }

    private float getSizeInPercents(View view, int sizeInPx) {
        float sizeInPercents;
        if (_isVertical) {
            sizeInPercents = view.convertToPercentHeight(sizeInPx);
        } else {
            sizeInPercents = view.convertToPercentWidth(sizeInPx);
        }
        return sizeInPercents;
    }

    private int fitTextView(Text textView)
            throws JSONException {
        // Width is the text view's current state width scaled by its margin factor; the method
        // returns the size along the layout axis.
        int w = (int)(textView.getCurrentState().getInt("width") * textView.getTextMarginFactor());
        int h = textView.height;

        // resize the text view to the measured width, keeping its height
        textView.setSize(w, h);

        return _isVertical ? h : w;
    }

    /**
     * After a text change, restacks every subview from position 0 in pixels with the spacing
     * between them, refitting text views, then applies alignment again.
     */
    private void recalculateAlignment() throws JSONException {
        int currPosition = 0;
        for (int i = 0; i < _subviews.length; i++) {
            BaseView view = _subviews[i];
            // Only the axis coordinate is reassigned; the other one keeps its current pixel value.
            int x = _isVertical ? (int)view.getX() : currPosition;
            int y = _isVertical ? currPosition : (int)view.getY();
            view.setPosition(x, y);
            if (view instanceof Text) {
                Text textView = (Text)view;
                int sizeInPx = fitTextView(textView);
                currPosition += sizeInPx;
            } else {
                currPosition += _isVertical ? view.getHeightInPx() : view.getWidthInPx();
            }
            // Spacing is converted from percent to pixels: 5 percent of a 400 px width adds 20 px
            // after each subview.
            currPosition += (int)(_spacing * (_isVertical ? height : width) / 100);
        }
        applyAlignment(_subviews);
    }

    private BaseView addSubview(JSONObject subviewArgs) throws JSONException {
        // The axis position must be in the arguments before createLayout2, because it places the
        // new view.
        subviewArgs.put(getPosDimension(), _currentPos);

        float sizeInPercents = subviewArgs.getInt(getSizeDimension());

        BaseView createdView = mAPI.createLayout2(subviewArgs, this, false);

        // For aspect-ratio views the shift reported by the created view is converted to percent
        // and subtracted, so the next position follows the size the view actually takes.
        if (subviewArgs.has("aspectRatio")) {
            float padding;
            if (_isVertical) {
                padding = createdView.convertToPercentHeight(createdView.getAspectRatioShiftY());
            } else {
                padding = createdView.convertToPercentWidth(createdView.getAspectRatioShiftX());
            }

            sizeInPercents -= padding;
        }

        if (subviewArgs.getString("type").equals("text")) {
            Text textView = (Text)createdView;
            int sizeInPx = fitTextView(textView);
            sizeInPercents = getSizeInPercents(textView, sizeInPx);
        }

        // Example: with a spacing of 2, two 30 percent views land at 0 and 32 and the next
        // position becomes 64.
        _currentPos += (_spacing + sizeInPercents);

        return createdView;
    }

    /**
     * Only "center" moves views; any other alignment leaves them where they were placed. Example:
     * a 500 px parent, two 100 px views and a spacing of 10 percent (50 px) give a total of 250
     * and an offset of 125.
     */
    private void applyAlignment(BaseView[] subviews) {
        if (_alignment.equals("center")) {
            float accumulatedSize = 0;
            for (BaseView bv : subviews) {
                int viewSize;
                if (_isVertical) {
                    // The aspect ratio shift counts twice, once on each side of the view.
                    viewSize = bv.getNativeHeight() + bv.getAspectRatioShiftY() * 2;
                } else {
                    viewSize = bv.getNativeWidth() + bv.getAspectRatioShiftX() * 2;
                }
                accumulatedSize += viewSize;
            }

            // The spacing is in percent of this view, once between each two views.
            accumulatedSize += (subviews.length - 1) * _spacing * (_isVertical ? height : width) / 100;

            int parentSizeInPx;
            if (_isVertical) {
                parentSizeInPx = getNativeHeight();
            } else {
                parentSizeInPx = getNativeWidth();

            }
            float alignmentOffset = (parentSizeInPx - accumulatedSize) / 2;

            for (BaseView bv : subviews) {
                if (_isVertical) {
                    bv.setPosition((int)bv.getX(), (int)(bv.getY() + alignmentOffset));
                } else {
                    bv.setPosition((int)(bv.getX() + alignmentOffset), (int)bv.getY());
                }
            }
        }
    }
}
