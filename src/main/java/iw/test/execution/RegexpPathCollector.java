/*
 * Gives a value's expression when it is a regular expression written as "/.../", and null
 * otherwise, so that pub.walkPipeline maps each path to its expression.
 */
package iw.test.execution;

import iw.test.util.PipelineVisitor;

final class RegexpPathCollector implements PipelineVisitor {
	@Override
	public final Object visit(final Object value) {
		if (value instanceof String) {
			final String s = (String) value;
			if (s.startsWith("/") && s.endsWith("/") && s.length() > 2) {
				return s;
			}
		}
		return null;
	}
}
