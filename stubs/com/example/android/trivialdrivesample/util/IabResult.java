/*
 * Replacement for the billing helper's result: outside code that no registry serves, written
 * from MainActivity's calls. A response code (Play billing's, or a negative one of the helper's
 * own) and a message.
 */
package com.example.android.trivialdrivesample.util;

import com.android.vending.billing.PlayStore;

public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == PlayStore.RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		// Unlike the sample's IabResult, only the number is shown, not its description.
		return message + " (response " + response + ")";
	}
}
