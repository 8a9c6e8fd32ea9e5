/*
 * Stand-in for libs-for-android's FeedExtras (a holder of feed constants), which no registry
 * serves. The app's contract only implements it and uses none of its members.
 */
package com.google.android.feeds;

public interface FeedExtras {
}
