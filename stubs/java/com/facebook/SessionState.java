// Stand-in for the Facebook Android SDK 3.x SessionState: the life of a stand-in Session.
package com.facebook;

public enum SessionState {
	/**
	 * The SDK's OPENED_TOKEN_UPDATED state has no counterpart here.
	 */
	CREATED, CREATED_TOKEN_LOADED, OPENING, OPENED, CLOSED_LOGIN_FAILED, CLOSED;

	boolean isOpened() {
		return this == OPENED;
	}

	boolean isClosed() {
		return this == CLOSED || this == CLOSED_LOGIN_FAILED;
	}
}
