/* Stand-in of the server's per-thread invoke state: the call stack and the protocol state. */
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSService;

import java.util.Vector;

public class InvokeState {
	private static final ThreadLocal<InvokeState> current = ThreadLocal.withInitial(InvokeState::new);
	private final Vector<NSService> callStack = new Vector<>();
	final ProtocolState protocol = new ProtocolState();

	public static InvokeState getCurrentState() {
		return current.get();
	}

	/** Starts a new state for this thread, as each request does. */
	public static InvokeState reset() {
		current.set(new InvokeState());
		return current.get();
	}

	public Vector<NSService> getCallStack() {
		return callStack;
	}

	public Object getProtocolInfoIf() {
		return protocol;
	}
}
