/*
 * Receives product info lookups: one Bundle per product, or an error message.
 */
package com.allatra.payments;

import android.os.Bundle;

import java.util.List;

public interface IInfoResult {
	public void onInfoSucceeded(List<Bundle> infoBundleList);
	public void onInfoError(String errorMessage);
}
