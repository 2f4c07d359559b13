/* Stand-in of a field that refers to a document type. */
package com.wm.lang.ns;

public class NSRecordRef extends NSField {
	private final NSRecord record;

	public NSRecordRef(Object namespace, String name, NSRecord record, int dimensions) {
		super(namespace, name, 4, dimensions);
		this.record = record;
	}
}
