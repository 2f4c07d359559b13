/*
 * Accepts directories only.
 */
package iw.test.execution;

import java.io.File;
import java.io.FileFilter;

final class DirectoryFilter implements FileFilter {
	@Override
	public final boolean accept(final File file) {
		// A symbolic link to a directory is accepted too, since isDirectory follows links.
		return file.isDirectory();
	}
}
