/*
 * Accepts the test-input.xml, test-output.xml and test-error.xml files of a test case.
 */
package iw.test.generate;

import java.io.File;
import java.io.FileFilter;

final class TestInputFileFilter implements FileFilter {
	@Override
	public final boolean accept(final File file) {
		return file.isFile() && file.getName().matches("test-(input|output|error)\\.xml");
	}
}
