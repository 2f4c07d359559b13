/*
 * Accepts directories whose names are all digits, such as 00001.
 */
package iw.test.generate;

import java.io.File;
import java.io.FileFilter;

final class NumericDirFilter implements FileFilter {
	@Override
	public final boolean accept(final File file) {
		return file.isDirectory() && file.getName().matches("\\d+");
	}
}
