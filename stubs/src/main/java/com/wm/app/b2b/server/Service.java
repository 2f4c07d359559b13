/* Stand-in of the server's service invocation: finds the service and runs it on the call stack, through the invoke chain. */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.util.Vector;

import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSService;

public class Service {
	public static IData doInvoke(NSName name, IData pipeline) throws Exception {
		BaseService service = Namespace.getService(name);
		if (service == null)
			throw new UnknownServiceException(String.valueOf(name));
		Vector<NSService> stack = InvokeState.getCurrentState().getCallStack();
		stack.add(service);
		try {
			return InvokeManager.getDefault().invoke(service, pipeline);
		} finally {
			stack.remove(stack.size() - 1);
		}
	}

	public static void doThreadInvoke(NSName name, IData pipeline) {
		new Thread(() -> {
			try {
				doInvoke(name, pipeline);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
	}

	public static void setResponse(byte[] response) {
		InvokeState.getCurrentState().protocol.response = response;
	}

	/** The package of the service now running. */
	public static String getPackageName() {
		Vector<NSService> stack = InvokeState.getCurrentState().getCallStack();
		return stack.isEmpty() ? null : stack.lastElement().getPackage().getName();
	}
}
