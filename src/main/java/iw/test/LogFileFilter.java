/*
 * Accepts file names that begin with iwtest.log, such as iwtest.log.1.
 */
package iw.test;

import java.io.File;
import java.io.FilenameFilter;

final class LogFileFilter implements FilenameFilter {
	@Override
	public final boolean accept(final File dir, final String name) {
		return name.startsWith("iwtest.log");
	}
}
