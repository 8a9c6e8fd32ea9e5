/*
 * Draws a command batch through its renderer, stretching the batch's own width and height to this
 * view's layout size; without a renderer it draws only what the base view draws.
 */
package com.allatra.platformapi.drawingapi;

import android.content.Context;
import android.graphics.Canvas;

public class SvgView extends android.view.View {

    private CommandBatch.CommandBatchRenderer batchRenderer = null;

    public SvgView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public SvgView(Context context, CommandBatch.CommandBatchRenderer batchRenderer) {
        super(context);
        this.batchRenderer = batchRenderer;
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (batchRenderer == null) {
            return;
        }
        // Save and restore keep the scale from reaching later drawing on the same canvas.
        canvas.save();
        float scaleWidth = this.getLayoutParams().width / batchRenderer.getBatchWidth();
        float scaleHeight = this.getLayoutParams().height / batchRenderer.getBatchHeight();
        canvas.scale(scaleWidth, scaleHeight);
        batchRenderer.render(canvas);
        canvas.restore();
    }
}
