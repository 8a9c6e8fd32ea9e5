/*
 * Stand-in for the cameraview library's CameraView (not served by any registry here; the camera is
 * a device): a plain View whose activated state shows whether the preview is running.
 */
package com.google.android.cameraview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CameraView extends View {

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        setActivated(true);
    }

    public void stop() {
        setActivated(false);
    }
}
