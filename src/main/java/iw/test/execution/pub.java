/*
 * Runs a test suite, as the suite services that generate.service registers call it: each test
 * case's input is read from base-dir, its service is called through iw.test.execution.util:invoke
 * and the outcome is checked against the expected file. Every suite and case is recorded in
 * iw.test.assertion.pub.results, in the layout iw.test.results.pub reads. Cases past the
 * licence's test case limit are recorded as skipped. While a case runs locally, its recorded
 * stubs answer the calls to the stubbed services on its thread, through the server's invoke chain.
 */
package iw.test.execution;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.coder.IDataXMLCoder;

import iw.test.admin;
import iw.test.logging;

import java.io.ByteArrayOutputStream;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;

/**
 * The only public entry point is execute; the other members serve one test case at a time and
 * share no state between cases.
 */
public final class pub {

	/**
	 * Returns nothing: the outcome is written only to the shared results map, and nothing is
	 * recorded when definition-only is set.
	 */
	public static final void execute(IData pipeline) {

		IDataMap map = new IDataMap(pipeline);
		// Only the exact text "true" skips the run; any other value, or none, runs the suite.
		if ("true".equals(map.getAsNonEmptyString("definition-only"))) {
			return;
		}
		IDataMap suite = new IDataMap(map.getAsIData("test-suite"));
		String baseDir = map.getAsNonEmptyString("base-dir");
		String index = map.getAsNonEmptyString("index");
		String alias = map.getAsNonEmptyString("remote-alias");
		// The positions are zero-based and compared as text with String.valueOf(i), so " 0, 2"
		// selects the first and third case. Without index, every case is a candidate.
		List<String> positions = index == null ? null : Arrays.asList(index.replace(" ", "").split(","));
		// A limit of -1 lets every selected case run, as the check below treats it.
		int limit = admin.getLicense().getTestcaseLimit();

		HashMap testCases = new HashMap();
		boolean suiteResult = true;
		int run = 0;
		IData[] cases = suite.getAsIDataArray("test-cases");
		// A suite without test-cases records an empty testCases map and a passing result.
		for (int i = 0; cases != null && i < cases.length; i++) {
			if (positions != null && !positions.contains(String.valueOf(i))) {
				continue;
			}
			IDataMap testCase = new IDataMap(cases[i]);
			HashMap result = new HashMap();
			// The key is name::id. Two cases with the same name and id share one entry, and the
			// later case's result replaces the earlier one.
			testCases.put(testCase.getAsString("name") + "::" + testCase.getAsString("id"), result);
			// The limit counts only cases that run, not cases left out by index. With limit 2 and
			// index "0,1,2", cases 0 and 1 run and case 2 is recorded as skipped, which does not
			// affect the suite result.
			if (limit != -1 && run >= limit) {
				result.put("skipped", Boolean.TRUE);
				continue;
			}
			run++;
			// The &= keeps going after a failure, so every selected case is still tried. The suite
			// passes only if all cases that ran pass.
			suiteResult &= runTestCase(testCase, baseDir, alias, result);
		}

		HashMap suiteMap = new HashMap();
		suiteMap.put("result", Boolean.valueOf(suiteResult));
		// Timestamp.toString gives the JDBC form yyyy-mm-dd hh:mm:ss.fffffffff.
		suiteMap.put("timestamp", new Timestamp(System.currentTimeMillis()).toString());
		suiteMap.put("testCases", testCases);
		// The lock is the assertion class, the same monitor its static synchronized snapshot
		// holds. A suite is therefore never added to a map that snapshot is swapping out.
		// testSuites is created here because snapshot leaves an empty map behind. A second run of
		// the same suite name replaces the earlier entry.
		synchronized (iw.test.assertion.pub.class) {
			HashMap results = iw.test.assertion.pub.results;
			if (!results.containsKey("testSuites")) {
				results.put("testSuites", new HashMap());
			}
			((HashMap) results.get("testSuites")).put(suite.getAsString("name"), suiteMap);
		}
	}

	/**
	 * Fills result with the case's outcome and returns whether it passed. The measured time
	 * includes loading the stubs, reading the input, the call and the comparison.
	 */
	private static boolean runTestCase(IDataMap testCase, String baseDir, String alias, HashMap result) {

		long start = System.currentTimeMillis();
		// This starts as an empty document, so that $error can still be recorded if reading the
		// input throws.
		IData actual = IDataFactory.create();
		boolean failed = false;
		Stubs stubs = null;
		try {
			// Stubs are built only for local runs; with an alias, the call carries $alias instead.
			// The constructor loads the stub data, so a stub folder that fails to load reaches the
			// catch with stubs still null.
			stubs = alias == null ? new Stubs(testCase.getAsIDataArray("stubs"), baseDir) : null;
			actual = read(baseDir, new IDataMap(testCase.getAsIData("input")).getAsNonEmptyString("file-name"));
			if (alias != null) {
				new IDataMap(actual).put("$alias", alias);
			} else {
				// The processor is registered only once the input has been read, and it is removed
				// in finally so that it never outlives the case.
				InvokeManager.getDefault().registerProcessor(stubs);
			}
			IDataMap call = new IDataMap();
			call.put("service", testCase.getAsString("service"));
			call.put("pipeline", actual);
			// The returned pipeline is discarded. What gets recorded is whatever ends up in the
			// actual document that was handed over as pipeline.
			Service.doInvoke(NSName.create("iw.test.execution.util:invoke"), call.getIData());
		} catch (Exception e) {
			failed = true;
			// String.valueOf turns a null message into the text "null".
			new IDataMap(actual).put("$error", String.valueOf(e.getMessage()));
		} finally {
			InvokeManager.getDefault().unregisterProcessor(stubs);
		}

		// A case without an expected file records no assertion, and it passes exactly when the
		// call did not throw.
		String expectedFile = new IDataMap(testCase.getAsIData("expected")).getAsNonEmptyString("file-name");
		boolean passed = !failed;
		HashMap assertions = new HashMap();
		if (expectedFile != null) {
			if (expectedFile.endsWith("test-error.xml")) {
				// a case whose stubs do not load fails
				passed = failed && (alias != null || stubs != null);
			} else if (!failed) {
				try {
					// A failure while reading or comparing the expected file counts as a failed
					// assertion instead of stopping the suite.
					passed = matches(read(baseDir, expectedFile), actual);
				} catch (Exception e) {
					passed = false;
				}
			}
			HashMap assertion = new HashMap();
			assertion.put("result", Boolean.valueOf(passed));
			// Assertions are keyed by the expected file's name.
			assertions.put(expectedFile, assertion);
		}
		logging.logMessage("iw.test.suite.executor", Level.INFO, "Test case " + testCase.getAsString("name") + (passed ? " passed" : " failed"));

		result.put("skipped", Boolean.FALSE);
		result.put("result", Boolean.valueOf(passed));
		result.put("time", Integer.valueOf((int) (System.currentTimeMillis() - start)));
		result.put("pipeline", actual);
		// toXml gives null if encoding fails; pipeline is still stored in that case.
		result.put("pipelineXml", toXml(actual));
		result.put("assertions", assertions);
		return passed;
	}

	/** A test case's stubs: each answers the calls to its service-to-stub made on the thread that runs the case. */
	private static final class Stubs implements InvokeChainProcessor {
		/**
		 * This is captured in the constructor, which runs on the case's own thread. Calls made on
		 * any other thread, such as those of another suite running at the same time, pass through
		 * unstubbed.
		 */
		private final Thread thread = Thread.currentThread();
		/**
		 * Keyed by full service name, so when two stubs name the same service, only the last one
		 * is kept.
		 */
		private final HashMap<String, IDataMap> byService = new HashMap<String, IDataMap>();
		private final String baseDir;

		Stubs(IData[] stubs, String baseDir) {
			this.baseDir = baseDir;
			for (int i = 0; stubs != null && i < stubs.length; i++) {
				IDataMap stub = new IDataMap(stubs[i]);
				// Recorded instances are loaded only for stubs that have a dynamic stub-base-dir.
				// util.getStubData leaves them under stub-data in the document it is given.
				String dir = new IDataMap(stub.getAsIData("dynamic")).getAsNonEmptyString("stub-base-dir");
				if (dir != null) {
					IDataMap data = new IDataMap();
					data.put("base-dir", baseDir);
					data.put("stub-base-dir", dir);
					util.getStubData(data.getIData());
					stub.put("stub-data", data.getAsIData("stub-data"));
				}
				byService.put(stub.getAsString("service-to-stub"), stub);
			}
		}

		/**
		 * Precedence: a fixed pipeline file answers first, then a fixed exception file, then the
		 * first recorded instance whose input matches. Failing all three, the call throws.
		 */
		public IData process(Iterator<InvokeChainProcessor> chain, BaseService service, IData pipeline) throws Exception {
			String name = service.getNSName().getFullName();
			IDataMap stub = Thread.currentThread() == thread ? byService.get(name) : null;
			if (stub == null) {
				// A service that is not stubbed continues down the invoke chain unchanged.
				return chain.next().process(chain, service, pipeline);
			}
			String output = new IDataMap(stub.getAsIData("pipeline")).getAsNonEmptyString("file-name");
			String error = new IDataMap(stub.getAsIData("exception")).getAsNonEmptyString("file-name");
			if (output != null) {
				return answer(read(baseDir, output), null, pipeline);
			}
			if (error != null) {
				return answer(null, read(baseDir, error), pipeline);
			}
			// Instances are tried in cursor order. Matching follows the same rules as expected
			// files, so an instance's input may hold regular expressions and extra pipeline keys
			// are ignored.
			for (IDataCursor c = new IDataMap(stub.getAsIData("stub-data")).getIData().getCursor(); c.next();) {
				IDataMap instance = new IDataMap((IData) c.getValue());
				if (matches(instance.getAsIData("input"), pipeline)) {
					return answer(instance.getAsIData("output"), instance.getAsIData("error"), pipeline);
				}
			}
			// The message names the stub-base-dir as stored, for example
			// 00002/stub-iw.test.util.pub.pipelineToDocument.
			throw new ServiceException("No recorded stub of " + name + " in "
					+ new IDataMap(stub.getAsIData("dynamic")).getAsString("stub-base-dir") + " matches its input");
		}

		/**
		 * An error wins over output and is thrown with its $error text. Otherwise the output is
		 * merged into the caller's pipeline, and that same pipeline is returned.
		 */
		private static IData answer(IData output, IData error, IData pipeline) {
			if (error != null) {
				throw new ServiceException(new IDataMap(error).getAsString("$error"));
			}
			IDataUtil.merge(output, pipeline);
			return pipeline;
		}
	}

	/**
	 * Every expected value must equal the actual one; a string "/.../" is a regular expression the
	 * actual value must match, and a leading backslash makes the rest literal.
	 */
	static boolean matches(Object expected, Object actual) {
		// Only the expected keys are checked, recursively, and extra actual keys are ignored. For
		// example, expected {k:"/\d+/"} matches actual {k:"123", x:"y"}.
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
			// Lengths must be equal and elements match in order. This covers document lists,
			// string lists and tables, since each of them is an Object[].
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
		// A non-null actual value is compared as text, so the expected "5" matches a Long 5.
		if (expected instanceof String && actual != null) {
			String s = (String) expected;
			// The test is the one RegexpPathCollector applies: a leading and trailing slash and
			// more than two characters, so "//" is compared literally. String.matches needs the
			// whole value to match, so /\d+/ fails on "123a".
			if (new RegexpPathCollector().visit(s) != null) {
				return actual.toString().matches(s.substring(1, s.length() - 1));
			}
			// "\/lit/" is compared as the literal "/lit/". The backslash hides the slash from the
			// regexp test above.
			return (s.startsWith("\\") ? s.substring(1) : s).equals(actual.toString());
		}
		// A null expected value needs a null actual. Any other value uses equals, so an expected
		// string fails against a null actual.
		return expected == null ? actual == null : expected.equals(actual);
	}

	/**
	 * The content read is the $document entry of what getPipelineFromFile returns.
	 */
	private static IData read(String baseDir, String fileName) {
		return new IDataMap(iw.test.util.pub.getPipelineFromFile(baseDir, fileName)).getAsIData("$document");
	}

	private static String toXml(IData data) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new IDataXMLCoder().encode(out, data);
			// The encoded bytes are decoded as UTF-8.
			return out.toString("UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
