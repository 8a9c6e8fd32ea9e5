/*
 * Pixel size of a loaded image, read for scaling and callbacks.
 */
package com.allatra.platformapi.drawingapi;

public interface ImageResource {
    int getWidth();
    int getHeight();
}
