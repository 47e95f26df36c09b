// Stand-in for the Facebook Android SDK 3.x FacebookRequestError: why a stand-in graph Request
// failed (HTTP status, error code and message, and the exception when Facebook was unreachable).
package com.facebook;

public class FacebookRequestError {
	private final int httpStatus;
	private final int errorCode;
	private final String errorMessage;
	private final FacebookException exception;

	FacebookRequestError(int httpStatus, int errorCode, String errorMessage,
			FacebookException exception) {
		this.httpStatus = httpStatus;
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.exception = exception;
	}

	@Override
	public String toString() {
		return "{HttpStatus: " + httpStatus + ", errorCode: " + errorCode
				+ ", errorMessage: " + errorMessage + ", exception: " + exception + "}";
	}
}
