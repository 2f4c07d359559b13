/* Stand-in of a flow service: each invoke step applies its input map sets, then invokes its service. */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSSignature;

import lombok.SneakyThrows;

public class FlowSvcImpl extends BaseService {
	private final FlowRoot root;
	private final NSSignature signature;

	FlowSvcImpl(NSName name, Package pkg, FlowRoot root, NSSignature signature) {
		super(name, pkg);
		this.root = root;
		this.signature = signature;
	}

	public FlowRoot getFlowRoot() {
		return root;
	}

	@Override
	@SneakyThrows
	public IData invoke(IData pipeline) {
		com.softwareag.util.IDataMap map = new com.softwareag.util.IDataMap(pipeline);
		// Only top-level invoke steps run in this stub; a real flow service also runs map, branch,
		// loop and sequence steps.
		for (FlowElement step : root.getNodes()) {
			if (!(step instanceof FlowInvoke))
				continue;
			FlowInvoke invoke = (FlowInvoke) step;
			if (invoke.getInputMap() != null)
				for (FlowMapSet set : invoke.getInputMap().getSetMaps())
					if (set.isOverwrite() || !map.containsKey(set.getFieldName()))
						map.put(set.getFieldName(), set.getInput() instanceof IData
								? IDataUtil.deepClone((IData) set.getInput()) : set.getInput());
			IDataUtil.merge(Service.doInvoke(invoke.getService(), pipeline), pipeline);
		}
		return pipeline;
	}
}
