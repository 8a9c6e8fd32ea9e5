/*
 * Stand-in for libs-for-android's BitmapContentHandler, which no registry serves: decodes a
 * connection's body into a Bitmap.
 */
package com.google.android.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.feeds.ContentHandlerUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.ContentHandler;
import java.net.URLConnection;

public class BitmapContentHandler extends ContentHandler {

    @Override
    public Bitmap getContent(URLConnection connection) throws IOException {
        InputStream in = ContentHandlerUtils.getUncompressedInputStream(connection);
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("Image could not be decoded");
            }
            return bitmap;
        } finally {
            in.close();
        }
    }
}
