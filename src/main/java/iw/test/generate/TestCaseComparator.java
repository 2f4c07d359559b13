/*
 * Orders test case documents by their name, then by their id; a missing value sorts first.
 */
package iw.test.generate;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;

import java.util.Comparator;

final class TestCaseComparator implements Comparator<IData> {
	@Override
	public final int compare(final IData o1, final IData o2) {
		final IDataMap m1 = new IDataMap(o1);
		final IDataMap m2 = new IDataMap(o2);
		final int byName = compare(m1.getAsString("name"), m2.getAsString("name"));
		return byName != 0 ? byName : compare(m1.getAsString("id"), m2.getAsString("id"));
	}

	private static int compare(final String s1, final String s2) {
		return s1 == null ? (s2 == null ? 0 : -1) : (s2 == null ? 1 : s1.compareTo(s2));
	}
}
