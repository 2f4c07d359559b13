/* Stand-in of the server's package manager: answers from the loaded packages. */
package com.wm.app.b2b.server;

public class PackageManager {
	public static Package getPackage(String name) {
		return (Package) com.wm.app.b2b.server.ns.Namespace.current().getPackage(name);
	}
}
