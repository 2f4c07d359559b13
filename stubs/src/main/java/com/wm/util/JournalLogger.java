/* Stand-in of the server's journal: prints each entry. */
package com.wm.util;

public final class JournalLogger {
	public static void log(int level, int facility, int code, String message) {
		System.err.println("[journal " + level + "/" + facility + "/" + code + "] " + message);
	}
}
