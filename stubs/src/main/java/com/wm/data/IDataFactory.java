/* Stand-in of the server's document factory. */
package com.wm.data;

public final class IDataFactory {
	public static IData create() {
		return new MemData();
	}
}
