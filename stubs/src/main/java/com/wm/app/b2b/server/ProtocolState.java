/* Stand-in of the server's HTTP protocol state: the raw answer and its header fields. */
package com.wm.app.b2b.server;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProtocolState {
	final Map<String, String> responseFields = new LinkedHashMap<>();
	byte[] response;

	public void setResponseFieldValue(String name, String value) {
		responseFields.put(name, value);
	}
}
