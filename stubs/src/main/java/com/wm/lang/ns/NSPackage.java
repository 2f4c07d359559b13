/* Stand-in of a package as the namespace sees it. */
package com.wm.lang.ns;

public class NSPackage {
	private final String name;

	public NSPackage(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
