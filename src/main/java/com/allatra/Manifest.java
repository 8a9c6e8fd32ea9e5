/*
 * Holds the custom permission name for this package's Baidu push info provider.
 */
package com.allatra;

public final class Manifest {
	public static final class permission {
		public static final String qoocotalk1115 = "baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.allatra.qoocotalk1115";
	}
}
