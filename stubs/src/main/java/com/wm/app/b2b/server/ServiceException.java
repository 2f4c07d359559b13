/* Stand-in of the server's service error (unchecked here). */
package com.wm.app.b2b.server;

public class ServiceException extends RuntimeException {
	public ServiceException() {
	}

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(Throwable cause) {
		super(cause);
	}
}
