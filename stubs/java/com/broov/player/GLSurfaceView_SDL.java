// Stand-in for the native FFmpeg/SDL video player's surface (com.broov.player): a plain View that
// holds its renderer and has it open the file when it is set.
package com.broov.player;

import android.content.Context;
import android.view.View;

public class GLSurfaceView_SDL extends View {
    private DemoRenderer renderer;

    public GLSurfaceView_SDL(Context context) {
        super(context);
    }

    public void setRenderer(DemoRenderer renderer) {
        this.renderer = renderer;
        renderer.open();
    }
}
