/* Stand-in of a flow step: its properties and child steps. */
package com.wm.lang.flow;

import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

public class FlowElement {
	protected final Values values;
	private final List<FlowElement> nodes = new ArrayList<>();

	public FlowElement(Values values) {
		this.values = values == null ? new Values() : values;
	}

	public FlowElement[] getNodes() {
		return nodes.toArray(new FlowElement[0]);
	}

	public void addNode(FlowElement node) {
		nodes.add(node);
	}
}
