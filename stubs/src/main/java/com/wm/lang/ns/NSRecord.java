/* Stand-in of a document type: a named list of fields. */
package com.wm.lang.ns;

import java.util.ArrayList;
import java.util.List;

public class NSRecord extends NSField {
	private final List<NSField> fields = new ArrayList<>();

	public NSRecord(Object namespace, String name, int dimensions) {
		super(namespace, name, 2, dimensions);
	}

	public NSRecord(NSName nsName, String name, int dimensions) {
		super(nsName, name, 2, dimensions);
	}

	public void addField(NSField field) {
		fields.add(field);
	}
}
