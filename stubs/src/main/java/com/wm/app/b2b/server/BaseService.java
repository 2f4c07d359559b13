/* Stand-in of a service of the server's namespace. */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;

public abstract class BaseService extends com.wm.lang.ns.NSService {
	protected BaseService(NSName name, Package pkg) {
		super(name, pkg);
	}

	public String getPackageName() {
		return getPackage().getName();
	}

	/** Runs the service on the pipeline and gives the pipeline back. */
	public abstract IData invoke(IData pipeline);
}
