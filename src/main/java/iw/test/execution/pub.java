/*
 * Runs a test suite, as the suite services that generate.service registers call it: each test
 * case's input is read from base-dir, its service is called through iw.test.execution.util:invoke
 * and the outcome is checked against the expected file. Every suite and case is recorded in
 * iw.test.assertion.pub.results, in the layout iw.test.results.pub reads. Cases past the
 * licence's test case limit are recorded as skipped.
 */
package iw.test.execution;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.coder.IDataXMLCoder;

import iw.test.admin;
import iw.test.logging;

import java.io.ByteArrayOutputStream;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Level;

public final class pub {

	public static final void execute(IData pipeline) {

		IDataMap map = new IDataMap(pipeline);
		if ("true".equals(map.getAsNonEmptyString("definition-only"))) {
			return;
		}
		IDataMap suite = new IDataMap(map.getAsIData("test-suite"));
		String baseDir = map.getAsNonEmptyString("base-dir");
		String index = map.getAsNonEmptyString("index");
		String alias = map.getAsNonEmptyString("remote-alias");
		List<String> positions = index == null ? null : Arrays.asList(index.replace(" ", "").split(","));
		int limit = admin.getLicense().getTestcaseLimit();

		HashMap testCases = new HashMap();
		boolean suiteResult = true;
		int run = 0;
		IData[] cases = suite.getAsIDataArray("test-cases");
		for (int i = 0; cases != null && i < cases.length; i++) {
			if (positions != null && !positions.contains(String.valueOf(i))) {
				continue;
			}
			IDataMap testCase = new IDataMap(cases[i]);
			HashMap result = new HashMap();
			testCases.put(testCase.getAsString("name") + "::" + testCase.getAsString("id"), result);
			if (limit != -1 && run >= limit) {
				result.put("skipped", Boolean.TRUE);
				continue;
			}
			run++;
			suiteResult &= runTestCase(testCase, baseDir, alias, result);
		}

		HashMap suiteMap = new HashMap();
		suiteMap.put("result", Boolean.valueOf(suiteResult));
		suiteMap.put("timestamp", new Timestamp(System.currentTimeMillis()).toString());
		suiteMap.put("testCases", testCases);
		synchronized (iw.test.assertion.pub.class) {
			HashMap results = iw.test.assertion.pub.results;
			if (!results.containsKey("testSuites")) {
				results.put("testSuites", new HashMap());
			}
			((HashMap) results.get("testSuites")).put(suite.getAsString("name"), suiteMap);
		}
	}

	private static boolean runTestCase(IDataMap testCase, String baseDir, String alias, HashMap result) {

		long start = System.currentTimeMillis();
		IData actual = IDataFactory.create();
		boolean failed = false;
		try {
			actual = read(baseDir, new IDataMap(testCase.getAsIData("input")).getAsNonEmptyString("file-name"));
			if (alias != null) {
				new IDataMap(actual).put("$alias", alias);
			}
			IDataMap call = new IDataMap();
			call.put("service", testCase.getAsString("service"));
			call.put("pipeline", actual);
			Service.doInvoke(NSName.create("iw.test.execution.util:invoke"), call.getIData());
		} catch (Exception e) {
			failed = true;
			new IDataMap(actual).put("$error", String.valueOf(e.getMessage()));
		}

		String expectedFile = new IDataMap(testCase.getAsIData("expected")).getAsNonEmptyString("file-name");
		boolean passed = !failed;
		HashMap assertions = new HashMap();
		if (expectedFile != null) {
			if (expectedFile.endsWith("test-error.xml")) {
				passed = failed;
			} else if (!failed) {
				try {
					passed = matches(read(baseDir, expectedFile), actual);
				} catch (Exception e) {
					passed = false;
				}
			}
			HashMap assertion = new HashMap();
			assertion.put("result", Boolean.valueOf(passed));
			assertions.put(expectedFile, assertion);
		}
		logging.logMessage("iw.test.suite.executor", Level.INFO, "Test case " + testCase.getAsString("name") + (passed ? " passed" : " failed"));

		result.put("skipped", Boolean.FALSE);
		result.put("result", Boolean.valueOf(passed));
		result.put("time", Integer.valueOf((int) (System.currentTimeMillis() - start)));
		result.put("pipeline", actual);
		result.put("pipelineXml", toXml(actual));
		result.put("assertions", assertions);
		return passed;
	}

	/**
	 * Every expected value must equal the actual one; a string "/.../" is a regular expression the
	 * actual value must match, and a leading backslash makes the rest literal.
	 */
	static boolean matches(Object expected, Object actual) {
		if (expected instanceof IData) {
			if (!(actual instanceof IData)) {
				return false;
			}
			IDataMap actualMap = new IDataMap((IData) actual);
			for (IDataCursor c = ((IData) expected).getCursor(); c.next();) {
				if (!actualMap.containsKey(c.getKey()) || !matches(c.getValue(), actualMap.get(c.getKey()))) {
					return false;
				}
			}
			return true;
		}
		if (expected instanceof Object[]) {
			if (!(actual instanceof Object[]) || ((Object[]) actual).length != ((Object[]) expected).length) {
				return false;
			}
			for (int i = 0; i < ((Object[]) expected).length; i++) {
				if (!matches(((Object[]) expected)[i], ((Object[]) actual)[i])) {
					return false;
				}
			}
			return true;
		}
		if (expected instanceof String && actual != null) {
			String s = (String) expected;
			if (new RegexpPathCollector().visit(s) != null) {
				return actual.toString().matches(s.substring(1, s.length() - 1));
			}
			return (s.startsWith("\\") ? s.substring(1) : s).equals(actual.toString());
		}
		return expected == null ? actual == null : expected.equals(actual);
	}

	private static IData read(String baseDir, String fileName) {
		return new IDataMap(iw.test.util.pub.getPipelineFromFile(baseDir, fileName)).getAsIData("$document");
	}

	private static String toXml(IData data) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new IDataXMLCoder().encode(out, data);
			return out.toString("UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
