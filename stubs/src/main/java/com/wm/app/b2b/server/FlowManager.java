/* Stand-in of the server's flow manager: keeps a changed flow service in the namespace. */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;

public class FlowManager {
	public static void saveFlow(FlowSvcImpl service) throws ServiceSetupException {
		Namespace.current().putNode(service, service.getPackage());
	}
}
