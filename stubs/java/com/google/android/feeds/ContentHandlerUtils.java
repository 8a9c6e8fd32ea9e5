/*
 * Stand-in for libs-for-android's ContentHandlerUtils, which no registry serves: only the member
 * the app calls, opening a connection's body undone from the gzip or deflate Content-Encoding.
 */
package com.google.android.feeds;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public final class ContentHandlerUtils {

    private ContentHandlerUtils() {
    }

    public static InputStream getUncompressedInputStream(URLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        String encoding = connection.getContentEncoding();
        if ("gzip".equalsIgnoreCase(encoding)) {
            return new GZIPInputStream(in);
        } else if ("deflate".equalsIgnoreCase(encoding)) {
            return new InflaterInputStream(in);
        }
        return in;
    }
}
