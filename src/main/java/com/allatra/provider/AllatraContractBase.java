/*
 * Holds the content URI whose authority names the Allatra content provider.
 */
package com.allatra.provider;

import android.net.Uri;

/**
 * Base contract class for the Allatra content provider.
 */
public class AllatraContractBase {

    public static final Uri AUTHORITY_URI = Uri.parse("content://com.allatra.qoocotalk1115");
}
