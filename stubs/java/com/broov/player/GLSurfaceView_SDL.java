// Stand-in for the native FFmpeg/SDL video player's surface (com.broov.player): a plain View that
// has its renderer open the file when it is set.
package com.broov.player;

import android.content.Context;
import android.view.View;

public class GLSurfaceView_SDL extends View {
    public GLSurfaceView_SDL(Context context) {
        super(context);
    }

    public void setRenderer(DemoRenderer renderer) {
        renderer.open();
    }
}
