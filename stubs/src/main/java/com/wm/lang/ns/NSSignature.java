/* Stand-in of a service signature: its input and output documents. */
package com.wm.lang.ns;

public class NSSignature {
	private final NSRecord input;
	private final NSRecord output;

	public NSSignature(NSRecord input, NSRecord output) {
		this.input = input;
		this.output = output;
	}
}
