/* Stand-in of a step of the server's invoke chain, which every service call passes through. */
package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.data.IData;

import java.util.Iterator;

public interface InvokeChainProcessor {
	/** Answers the call in the service's place, or hands it on by chain.next().process(chain, service, pipeline). */
	IData process(Iterator<InvokeChainProcessor> chain, BaseService service, IData pipeline) throws Exception;
}
