/*
 * Stand-in for the Play in-app billing helper's IabResult (a billing response code and its message).
 * Response 0 is success.
 */
package com.allatra.payments.googleplay;

public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		// The public IabResult's toString reads "IabResult: " and the message; this one differs.
		return mMessage + " (response " + mResponse + ")";
	}
}
