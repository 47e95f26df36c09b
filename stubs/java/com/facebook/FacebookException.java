// Stand-in for the Facebook Android SDK 3.x FacebookException: the unchecked error the stand-in
// hands to session callbacks and dialogs when Facebook cannot be reached.
package com.facebook;

public class FacebookException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookException(String message) {
		super(message);
	}
}
