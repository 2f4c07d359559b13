/* Stand-in of a Java service: a public static void method(IData) of a package's class. */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import lombok.SneakyThrows;

class JavaService extends BaseService {
	private final Method method;

	JavaService(NSName name, Package pkg, Method method) {
		super(name, pkg);
		this.method = method;
	}

	@Override
	@SneakyThrows
	public IData invoke(IData pipeline) {
		try {
			method.invoke(null, pipeline);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
		return pipeline;
	}
}
