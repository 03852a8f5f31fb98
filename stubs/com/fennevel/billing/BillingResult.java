// Stand-in for the in-app billing helper's result (the Play billing v3 helper the app was built with,
// not served here): a response code (0 = OK, 1 = cancelled by the user) and a message.
package com.fennevel.billing;

public class BillingResult {
	static final int RESPONSE_OK = 0;
	static final int RESPONSE_USER_CANCELED = 1;

	private final int response;
	private final String message;

	public BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == RESPONSE_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "BillingResult: " + message + " (response " + response + ")";
	}
}
