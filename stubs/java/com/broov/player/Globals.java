// Stand-in for the native FFmpeg/SDL video player's globals (com.broov.player). No native player is
// built: there are no libraries to load.
package com.broov.player;

public class Globals {
    /** The file the renderer plays. */
    public static String fileName;

    public static void LoadNativeLibraries() {
    }
}
