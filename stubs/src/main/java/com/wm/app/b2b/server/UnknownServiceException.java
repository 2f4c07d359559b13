/* Stand-in of the server's error for a service that is not in the namespace. */
package com.wm.app.b2b.server;

public class UnknownServiceException extends ServiceException {
	public UnknownServiceException(String name) {
		super("Service not found: " + name);
	}
}
