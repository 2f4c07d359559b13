/* Stand-in of a flow step that invokes a service after applying its input map. */
package com.wm.lang.flow;

import com.wm.lang.ns.NSName;
import com.wm.util.Values;

public class FlowInvoke extends FlowElement {
	private FlowMap inputMap;

	public FlowInvoke(Values values) {
		super(values);
	}

	public NSName getService() {
		return NSName.create((String) values.get("service"));
	}

	public FlowMap getInputMap() {
		return inputMap;
	}

	public void setInputMap(FlowMap inputMap) {
		this.inputMap = inputMap;
	}
}
