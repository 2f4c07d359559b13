/* Stand-in of the root step of a flow service. */
package com.wm.lang.flow;

import com.wm.util.Values;

public class FlowRoot extends FlowElement {
	public FlowRoot(Values values) {
		super(values);
	}
}
