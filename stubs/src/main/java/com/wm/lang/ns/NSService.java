/* Stand-in of a service node: its name and its package. */
package com.wm.lang.ns;

public class NSService extends NSNode {
	private final NSPackage pkg;

	public NSService(NSName name, NSPackage pkg) {
		super(name);
		this.pkg = pkg;
	}

	public NSPackage getPackage() {
		return pkg;
	}
}
