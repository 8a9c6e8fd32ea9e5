// Stand-in for the native FFmpeg/SDL video player's renderer (com.broov.player). Decodes and draws
// nothing: opening Globals.fileName tells the player the load finished (0, or 100 when the file can't
// be read); play, pause, stop and exit change its state.
package com.broov.player;

import com.allatra.platformapi.VideoPlayer;

import java.io.File;

public class DemoRenderer {
    public static final int STATE_STOPPED = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_EXITED = 3;

    private GLSurfaceView_SDL surfaceView;
    private final VideoPlayer player;
    private int state = STATE_STOPPED;

    public DemoRenderer(GLSurfaceView_SDL surfaceView, VideoPlayer player) {
        this.surfaceView = surfaceView;
        this.player = player;
    }

    public void setSurfaceView(GLSurfaceView_SDL surfaceView) {
        this.surfaceView = surfaceView;
        state = STATE_STOPPED;
    }

    /** Opens the file to play, as its surface starts. */
    void open() {
        state = STATE_STOPPED;
        player.raiseLoadFinishCallback(Globals.fileName != null && new File(Globals.fileName).canRead() ? 0 : 100);
    }

    public void play() {
        state = STATE_PLAYING;
    }

    public void pause() {
        if (state == STATE_PLAYING) {
            state = STATE_PAUSED;
        }
    }

    public void stop() {
        state = STATE_STOPPED;
    }

    /** Leaves the current surface. */
    public void exit() {
        state = STATE_EXITED;
    }

    /** Shuts the player down. */
    public void exitApp() {
        state = STATE_EXITED;
        surfaceView = null;
    }
}
