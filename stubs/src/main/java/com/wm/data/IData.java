/* Stand-in of the server's document type: an ordered list of keys and values. */
package com.wm.data;

public interface IData {
	IDataCursor getCursor();
}
