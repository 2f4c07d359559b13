/*
 * Accepts a test case's definition file: an XML file other than its test-*.xml data files.
 */
package iw.test.execution;

import java.io.File;
import java.io.FileFilter;

final class XmlFileFilter implements FileFilter {
	@Override
	public final boolean accept(final File file) {
		return file.isFile() && file.getName().endsWith(".xml") && !file.getName().startsWith("test-");
	}
}
