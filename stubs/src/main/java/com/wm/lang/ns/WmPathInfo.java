/* Stand-in of the server's field paths: "/name;type;dimensions[;document type]". */
package com.wm.lang.ns;

public final class WmPathInfo {
	public static String getPath(String name, int type, int dimensions, NSName recordName) {
		return "/" + name + ";" + type + ";" + dimensions + (recordName == null ? "" : ";" + recordName);
	}
}
