/* Stand-in of a signature field: name, type, dimensions and its comment and options. */
package com.wm.lang.ns;

public class NSField extends NSNode {
	private final String name;
	private final int type;
	private final int dimensions;
	private String comment;
	private boolean optional;
	private String[] options;

	public NSField(Object namespace, String name, int type, int dimensions) {
		this((NSName) null, name, type, dimensions);
	}

	protected NSField(NSName nsName, String name, int type, int dimensions) {
		super(nsName);
		this.name = name;
		this.type = type;
		this.dimensions = dimensions;
	}

	public String getName() {
		return name;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	public void setStringOptions(String[] options) {
		this.options = options;
	}
}
