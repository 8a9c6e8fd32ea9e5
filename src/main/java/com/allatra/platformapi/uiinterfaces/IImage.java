package com.allatra.platformapi.uiinterfaces;

import android.graphics.RectF;

/**
 *
 * Entity for displaying images.
 *
 */
public interface IImage extends UIEntity {

    /**
     * Sets render area.
     * @param viewPort - area to render
     */
    public void setViewPort(RectF viewPort);
}
