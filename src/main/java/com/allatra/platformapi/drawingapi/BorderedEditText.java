/*
 * An EditText that, on every draw, builds a GradientDrawable from its public fill color, stroke
 * width, stroke color and corner radii and sets it as its background.
 */
package com.allatra.platformapi.drawingapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;

public class BorderedEditText extends android.widget.EditText {

    public int color;
    public int widthStroke = 0;
    public int colorStroke = 0;

    public float[] radii;

    BorderedEditText(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The fields are read at draw time, so changes to them show up on the next draw.
        GradientDrawable gd = new GradientDrawable();
        gd.setStroke(widthStroke, colorStroke);
        gd.setCornerRadii(radii);
        gd.setColor(color);

        setBackgroundDrawable(gd);
    }
}
