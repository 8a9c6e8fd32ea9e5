/*
 * Receives an Image that marks itself as a button panel background.
 */
package com.allatra.platformapi.drawingapi;

public interface IBackground {
	public void setBackgroundImage(Image image);
}
