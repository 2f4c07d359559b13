/* Stand-in of the server's API for registering flow services. */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSSignature;

public class ServerAPI {
	public static void registerFlowService(String packageName, NSName name, FlowRoot root, NSSignature signature)
			throws ServiceSetupException {
		Package pkg = PackageManager.getPackage(packageName);
		if (pkg == null)
			throw new ServiceSetupException("Package not found: " + packageName);
		FlowSvcImpl service = new FlowSvcImpl(name, pkg, root, signature);
		Namespace.current().putNode(service, pkg);
		FlowManager.saveFlow(service);
	}
}
