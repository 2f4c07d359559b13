/* Stand-in of the server's data store: each value is a document file under config/datastore of the root. */
package com.wm.app.b2b.server;

import com.webmethods.sc.distributedlocking.LockType;
import com.wm.data.IData;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;

public class DataStore {
	private static File file(String namespace, String key) {
		return new File(Server.root, "config/datastore/" + namespace + "." + key + ".xml");
	}

	public static boolean keyExists(String namespace, String key) {
		return file(namespace, key).exists();
	}

	public static void insert(String namespace, String key, IData value) throws IOException {
		file(namespace, key).getParentFile().mkdirs();
		new IDataXMLCoder().writeToFile(file(namespace, key), value);
	}

	/**
	 * Lock and timeout are ignored here; the server's data store takes the lock.
	 */
	public static IData select(String namespace, String key, LockType lock, long timeout) throws IOException {
		return keyExists(namespace, key) ? new IDataXMLCoder().readFromFile(file(namespace, key)) : null;
	}
}
