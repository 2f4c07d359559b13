/* Stand-in of the server client's error: a remote service failed; getErrorType names the remote error's class. */
package com.wm.app.b2b.client;

public class ServiceException extends Exception {
	private final String errorType;

	public ServiceException(String errorType, String message) {
		super(errorType + ": " + message);
		this.errorType = errorType;
	}

	public String getErrorType() {
		return errorType;
	}
}
