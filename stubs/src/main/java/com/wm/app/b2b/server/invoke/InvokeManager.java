/* Stand-in of the server's invoke chain: the registered processors, run around each service call. */
package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.data.IData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InvokeManager {
	private static final InvokeManager manager = new InvokeManager();
	private final List<InvokeChainProcessor> processors = new CopyOnWriteArrayList<>();

	public static InvokeManager getDefault() {
		return manager;
	}

	public void registerProcessor(InvokeChainProcessor processor) {
		processors.add(processor);
	}

	public void unregisterProcessor(InvokeChainProcessor processor) {
		processors.remove(processor);
	}

	/** Runs the call through the processors in the order they were registered; the last step runs the service. */
	public IData invoke(BaseService service, IData pipeline) throws Exception {
		List<InvokeChainProcessor> chain = new ArrayList<>(processors);
		chain.add((rest, s, p) -> s.invoke(p));
		Iterator<InvokeChainProcessor> steps = chain.iterator();
		return steps.next().process(steps, service, pipeline);
	}
}
