/*
 * Maps colors to replacement colors so renderers can recolor drawings, and lookups fall back to
 * the original color when no entry exists.
 */
package com.allatra.platformapi.drawingapi;

import android.util.Log;
import android.util.SparseArray;

/**
 * Dynamic color dictionary, holding pairs where for each color key, a new value is used
 * 
 */
public class ColorReplacer {

	private final SparseArray<Integer> colorDictionary = new SparseArray<Integer>();

	public Integer getReplacedColor(Integer colorInt) {
		Integer value;
		if (colorDictionary != null && (value = colorDictionary.get(colorInt, null)) != null) {
		    if (DrawingAPI.LOGGING == DrawingAPI.LOG.VERBOSE) Log.i("Allatra", "Replacing color "+colorInt+" with "+value);
			return value;
		} else {
			return colorInt;
		}
	}

	public void replaceColor(Integer needle, Integer replacement) {
		// Passing null as the replacement deletes the entry, so later lookups return that color
		// unchanged.
		if (replacement == null) {
			colorDictionary.remove(needle);
		} else {
			colorDictionary.put(needle, replacement);
		}
	}
}
