/*
 * Exposes a public flag, and toMVO returns each URL unchanged.
 */
package com.allatra.helper;

public class Mvo {
	public static boolean isEnabled = false;
	
	public static String toMVO(String url) {
		if (isEnabled) {
		}
		return url;
	}
}
