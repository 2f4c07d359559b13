/* Stand-in of a flow map: the values it sets. */
package com.wm.lang.flow;

import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

public class FlowMap extends FlowElement {
	public FlowMap(Values values) {
		super(values);
	}

	public FlowMapSet[] getSetMaps() {
		List<FlowMapSet> sets = new ArrayList<>();
		for (FlowElement node : getNodes())
			if (node instanceof FlowMapSet)
				sets.add((FlowMapSet) node);
		return sets.toArray(new FlowMapSet[0]);
	}
}
