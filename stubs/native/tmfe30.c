/* Stand-in for the tmfe30 speech codec library: empty, so that System.loadLibrary("tmfe30") succeeds. */
