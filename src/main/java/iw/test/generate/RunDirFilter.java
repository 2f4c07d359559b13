/*
 * Accepts the numbered run directories of a stub directory.
 */
package iw.test.generate;

import java.io.File;
import java.io.FileFilter;

final class RunDirFilter implements FileFilter {
	@Override
	public final boolean accept(final File file) {
		return file.isDirectory() && file.getName().matches("\\d+");
	}
}
