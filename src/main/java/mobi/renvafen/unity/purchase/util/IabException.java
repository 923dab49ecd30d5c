/*
 * A checked exception that carries an IabResult, so failures inside the helper can be thrown and
 * later turned into a listener result.
 */
package mobi.renvafen.unity.purchase.util;

/**
 * An in-app billing operation that failed, with its result.
 */
public class IabException extends Exception {
	private final IabResult result;

	public IabException(int response, String message) {
		super(message);
		// The result wraps the same code and message, so getResult().getMessage() ends in
		// "(response: n)" while getMessage() does not.
		this.result = new IabResult(response, message);
	}

	public IabResult getResult() {
		return result;
	}
}
