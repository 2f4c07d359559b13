/* Stand-in of the server's namespace: the loaded packages and their nodes. */
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.BaseService;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Namespace {
	private static final Namespace current = new Namespace();
	private final Map<String, NSPackage> packages = new ConcurrentHashMap<>();
	private final Map<String, NSNode> nodes = new ConcurrentHashMap<>();
	private final Map<String, NSPackage> nodePackages = new ConcurrentHashMap<>();

	public static Namespace current() {
		return current;
	}

	public static BaseService getService(NSName name) {
		NSNode node = current.getNode(name);
		return node instanceof BaseService && ((com.wm.app.b2b.server.Package) current.getPackageOf(name)).isEnabled()
				? (BaseService) node : null;
	}

	public NSPackage getPackage(String name) {
		return name == null ? null : packages.get(name);
	}

	public void putPackage(NSPackage pkg) {
		packages.put(pkg.getName(), pkg);
	}

	public NSNode getNode(NSName name) {
		return nodes.get(name.toString());
	}

	public NSPackage getPackageOf(NSName name) {
		return nodePackages.get(name.toString());
	}

	public void putNode(NSNode node, NSPackage pkg) {
		nodes.put(node.getNSName().toString(), node);
		nodePackages.put(node.getNSName().toString(), pkg);
	}
}
