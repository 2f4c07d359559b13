/*
 * Accepts the stub directories of a test case, named stub-<folder>.<service>.
 */
package iw.test.generate;

import java.io.File;
import java.io.FileFilter;

final class StubDirFilter implements FileFilter {
	@Override
	public final boolean accept(final File file) {
		return file.isDirectory() && file.getName().startsWith("stub-");
	}
}
