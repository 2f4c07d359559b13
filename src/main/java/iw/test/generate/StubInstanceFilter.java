/*
 * Accepts the output and error files of a stub run.
 */
package iw.test.generate;

import java.io.File;
import java.io.FileFilter;

final class StubInstanceFilter implements FileFilter {
	@Override
	public final boolean accept(final File file) {
		return file.isFile() && (file.getName().equals("test-output.xml") || file.getName().equals("test-error.xml"));
	}
}
