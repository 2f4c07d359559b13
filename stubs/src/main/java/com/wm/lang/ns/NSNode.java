/* Stand-in of a node of the server's namespace. */
package com.wm.lang.ns;

public class NSNode {
	private NSName name;

	public NSNode(NSName name) {
		this.name = name;
	}

	public NSName getNSName() {
		return name;
	}

	@Override
	public String toString() {
		return String.valueOf(name);
	}
}
