/* Stand-in of the server's value table, used to build flow steps. */
package com.wm.util;

import java.util.LinkedHashMap;

public class Values extends LinkedHashMap<String, Object> {
	public Values() {
	}

	public Values(Object[][] pairs) {
		for (Object[] pair : pairs)
			put((String) pair[0], pair[1]);
	}
}
