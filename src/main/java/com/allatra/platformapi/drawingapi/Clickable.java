/*
 * Lets a list adapter tell each clickable view its row index.
 */
package com.allatra.platformapi.drawingapi;

/** This interface is made so that objects which implements it can be used later in ListView Adapter */
public interface Clickable {

    public void setIndexAtListView(int index);
}
