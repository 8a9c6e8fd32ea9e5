// Stand-in for the native FFmpeg/SDL video player's audio output thread (com.broov.player); plays nothing.
package com.broov.player;

import android.app.Activity;

public class AudioThread {
    public AudioThread(Activity activity) {
    }
}
