/*
 * Joins a response code with its message and classes the code as success or failure; only code 0
 * is success.
 */
package mobi.renvafen.unity.purchase.util;

/**
 * The outcome of an in-app billing operation: the store's response code (0 OK, 1 cancelled by
 * the user, 2 service unavailable, ...) or one of the helper's own negative codes, and a message.
 */
public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		// The code is added to the text, so IabResult(0, "Setup successful.") reads "Setup
		// successful. (response: 0)", and toString adds "IabResult: " in front.
		this.message = message + " (response: " + response + ")";
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message;
	}
}
