/*
 * The results registry of test suite runs: testSuites maps each suite name to its result,
 * timestamp and testCases, as iw.test.execution.pub records them and iw.test.results.pub reads
 * them. snapshot takes the content away and names the suites it took.
 */
package iw.test.assertion;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;

import java.util.HashMap;

public final class pub {

	public static HashMap results = new HashMap();

	public static synchronized IData snapshot() {
		final HashMap taken = results;
		results = new HashMap();
		final HashMap suites = (HashMap) taken.get("testSuites");
		final IDataMap out = new IDataMap();
		out.put("testSuites", suites == null ? new String[0] : (String[]) suites.keySet().toArray(new String[0]));
		return out.getIData();
	}
}
