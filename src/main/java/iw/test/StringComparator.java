/*
 * Compares two objects as Strings in natural compareTo order; non-String arguments throw
 * ClassCastException.
 */
package iw.test;

import java.util.Comparator;

final class StringComparator implements Comparator {
	@Override
	public final int compare(final Object o1, final Object o2) {
		final String f1 = (String) o1;
		final String f2 = (String) o2;
		return f1.compareTo(f2);
	}
}
