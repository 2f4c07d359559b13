/* Stand-in of the server's access lists: keeps the read and write group of each folder. */
package com.wm.app.b2b.server;

import java.util.HashMap;
import java.util.Map;

public class ACLManager {
	static final Map<String, String> readGroups = new HashMap<>();
	static final Map<String, String> writeGroups = new HashMap<>();

	public static void setReadAclGroup(String folder, String group) {
		readGroups.put(folder, group);
	}

	public static void setWriteAclGroup(String folder, String group) {
		writeGroups.put(folder, group);
	}
}
