/* The orders that the ui services' comparators give, where a document lacks the key. */
package iw.test.ui;

import static org.junit.Assert.assertEquals;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;

import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;

/**
 * Sorts three documents under each comparator (one holding the key with b, one without it, one
 * with a) and expects the keyless one first, then a, then b.
 */
public class ComparatorsTest {

	@Test
	@SuppressWarnings("unchecked")
	public void documentsLackingTheKeySortFirst() {
		// The comparators and keys are paired by index, so ByNameComparator is tested on name and
		// ByPackageComparator on package.
		Comparator<Object>[] comparators = new Comparator[] { new ByNameComparator(), new ByPackageComparator() };
		String[] keys = { "name", "package" };
		for (int i = 0; i < keys.length; i++) {
			IDataMap b = new IDataMap(), none = new IDataMap(), a = new IDataMap();
			b.put(keys[i], "b");
			a.put(keys[i], "a");
			IData[] docs = { b.getIData(), none.getIData(), a.getIData() };
			Arrays.sort(docs, comparators[i]);
			assertEquals(Arrays.asList(none.getIData(), a.getIData(), b.getIData()), Arrays.asList(docs));
		}
	}
}
