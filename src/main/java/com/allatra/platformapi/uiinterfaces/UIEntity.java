package com.allatra.platformapi.uiinterfaces;

import android.view.ViewParent;
import android.webkit.WebView;

/**
 *
 * Base UIEntity interface that represents a displayed object.
 *
 */
public interface UIEntity {

    /**
     * Sets UIEntity color.
     * @param color - new color
     */
    public void setColor(int color);

    /**
     * Gets UIEntity color.
     * @return - current color
     */
    public int getColor();

    /**
     * Sets UIEntity screen pixel position
     * @param x - horizontal coordinate
     * @param y - vertical coordinate
     */
    public void setPosition(int x, int y);

    /**
     * Gets UIEntity horizontal position
     * @return - horizontal position
     */
    public float getX();

    /**
     * Gets UIEntity vertical position
     * @return - current vertical position
     */
    public float getY();

    /**
     * Sets UIEntity size in screen pixels
     * @param width - object width
     * @param height - object height
     * @param applyAspectRatio - whether to apply the aspect ratio
     */
    public void setSize(int width, int height, boolean applyAspectRatio);

    /**
     * Gets UIEntity width
     * @return - width in pixels
     */
    public int getWidthInPx();

    /**
     * Gets UIEntity height
     * @return - height in pixels
     */
    public int getHeightInPx();

    /**
     * Gets horizontal aspect ratio shift
     */
    public int getAspectRatioShiftX();

    /**
     * Gets vertical aspect ratio shift
     */
    public int getAspectRatioShiftY();

    /**
     * Sets visibility of UIEntity
     * @param alpha - transparency level
     */
    public void setAlpha(float alpha);

    /**
     * Gets visibility of UIEntity
     * @return - current transparency value
     */
    public float getAlpha();

    /**
     * Sets object rotation
     * @param degree - object rotation degree
     */
    public void setRotation(float degree);

    /**
     * Gets render api version
     */
    public int getRenderApiVersion();

    /**
     * Gets object rotation degree
     * @return - current rotation degrees
     */
    public float getRotation();

    /**
     * Gets associated WebView
     * @return - WebView instance
     */
    public WebView getWebView();

    /**
     * Forces UI update
     */
    public void invalidate();

    /**
     * Converts width to pixels
     * @param percentWidth - size
     * @return - result in pixels
     */
    public int convertToPixelWidth(float percentWidth);

    /**
     * Converts height to pixels
     * @param percentHeight - size
     * @return - result in pixels
     */
    public int convertToPixelHeight(float percentHeight);

    /**
     * Gets UIEntity parent
     */
    public ViewParent getParent();

    /**
     * Adds listener for object removal.
     * @param listener - listener fired when UIEntity is removed.
     */
    public void addOnWillRemoveListener(RemoveViewListener listener);

    /**
     * Listener for UIEntity removal.
     */
    public interface RemoveViewListener {
        /**
         * Fired when entity is removed.
         * @param view - removed UIEntity
         */
        public void onWillRemove(UIEntity view);
    }
}
