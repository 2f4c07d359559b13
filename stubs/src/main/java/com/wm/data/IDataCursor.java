/* Stand-in of the server's document cursor. */
package com.wm.data;

/**
 * Lacks the library's setValue and previous.
 */
public interface IDataCursor {
	boolean next();

	boolean first();

	boolean delete();

	boolean hasMoreData();

	String getKey();

	Object getValue();

	void insertAfter(String key, Object value);

	void insertBefore(String key, Object value);

	void destroy();
}
