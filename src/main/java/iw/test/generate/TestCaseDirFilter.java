/*
 * Accepts the test case directories of a test suite folder.
 */
package iw.test.generate;

import java.io.File;
import java.io.FileFilter;

final class TestCaseDirFilter implements FileFilter {
	@Override
	public final boolean accept(final File file) {
		return file.isDirectory();
	}
}
