/* Stand-in of a flow map step that sets a value at a field path (see WmPathInfo). */
package com.wm.lang.flow;

import com.wm.util.Values;

public class FlowMapSet extends FlowElement {
	private String field;
	private Object input;
	private boolean overwrite;

	public FlowMapSet(Values values) {
		super(values);
	}

	public String getField() {
		return field;
	}

	public void setField(String path) {
		this.field = path;
	}

	public void setField(String name, int type, int dimensions) {
		this.field = "/" + name + ";" + type + ";" + dimensions;
	}

	/** The field name, the path's first part. */
	public String getFieldName() {
		return field.substring(1).split(";")[0];
	}

	public Object getInput() {
		return input;
	}

	public void setInput(Object input) {
		this.input = input;
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}
}
