/*
 * Visits one value of a pipeline walked by pub.walkPipeline; what visit returns is kept under the
 * value's path.
 */
package iw.test.util;

public interface PipelineVisitor {
	Object visit(Object value);
}
