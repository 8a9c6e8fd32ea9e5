/*
 * Wraps the image loader's bitmap decoding so each fetch is reported to the app's network quality
 * monitor. A start call yields a token; success then reports the byte count and the end, while an
 * IOException reports an error against that token and is rethrown.
 */
package com.allatra.content;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.imageloader.BitmapContentHandler;
import com.allatra.net.NetworkQualityMonitor;

import java.io.IOException;
import java.net.URLConnection;

public class AllatraBitmapContentHandler extends BitmapContentHandler {
  private Context mContext;

  public AllatraBitmapContentHandler(Context context)
  {
	  mContext = context;
  }
  
  @Override
  public Bitmap getContent(URLConnection connection) throws IOException {
    long token = 0;
    try {

      token = NetworkQualityMonitor.getInstance(mContext).reportNetworkOperationStart("Bitmap|" + connection.getURL());
      // getContentLength gives -1 when the server sends no length, so that case reports 0 bytes.
      long contentLength = connection.getContentLength();
      if (contentLength < 0) {
        contentLength = 0;
      }
  
      Bitmap bmap = super.getContent(connection);
          
      NetworkQualityMonitor.getInstance(mContext).reportBytesTransmitted(token, contentLength);
      NetworkQualityMonitor.getInstance(mContext).reportNetworkOperationEnd(token);
  
      return bmap;
    } catch (IOException e) {
      NetworkQualityMonitor.getInstance(mContext).reportNetworkError(token);
      throw e;
    }
  }
}
