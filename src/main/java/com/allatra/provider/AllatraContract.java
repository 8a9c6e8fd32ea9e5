/*
 * Exposes the provider authority, read from the base contract URI, together with the inherited
 * feed extras constants.
 */
package com.allatra.provider;

import com.google.android.feeds.FeedExtras;

/**
 * Contract class for the Allatra content provider.
 */
public final class AllatraContract extends AllatraContractBase implements FeedExtras {

    private AllatraContract(){}

	public static final String AUTHORITY = AUTHORITY_URI.getAuthority();
}
