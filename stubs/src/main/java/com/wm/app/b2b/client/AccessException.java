/* Stand-in of the server client's error for a refused access. */
package com.wm.app.b2b.client;

public class AccessException extends ServiceException {
	public AccessException(String message) {
		super("com.wm.app.b2b.client.AccessException", message);
	}
}
