/* Stand-in of the server's error for a service that cannot be set up. */
package com.wm.app.b2b.server;

public class ServiceSetupException extends Exception {
	public ServiceSetupException(String message) {
		super(message);
	}
}
