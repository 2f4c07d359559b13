/* Generated suites run through execution.pub:execute, and their results through results.pub. */
package iw.test;

import static iw.test.TestServer.call;
import static iw.test.TestServer.doc;
import static org.junit.Assert.*;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.net.URL;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExecutionTest {

	/**
	 * A suite is named after its service, with the colon turned into a dot.
	 */
	private static final String SUITE = "iw.test.util.pub.pipelineToDocument";

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		// The generated suite services are placed in the Exec_Test package.
		call("wm.server.packages:packageCreate", "package", "Exec_Test");
		call("wm.server.packages:packageActivate", "package", "Exec_Test");
		// case 1 passes, case 2 expects another value, case 3 matches a regexp
		suite("cases/exec", "iw.test.util.pub:pipelineToDocument", "exec_test.doc:run_ts", "test-output.xml",
				new String[][] { { "v", "v" }, { "v", "w" }, { "123", "/\\d+/" } });
		// This expectation is written to test-error.xml, so the one case passes only when
		// throwException throws.
		suite("cases/err", "iw.test.execution.util:throwException", "exec_test.err:run_ts", "test-error.xml",
				new String[][] { { "boom", "boom" } });
	}

	/**
	 * Writes one folder per value pair, 00001 upward. The input holds k=values[i][0] and the
	 * expected file holds k=values[i][1].
	 */
	private static void suite(String path, String service, String suiteService, String expected, String[][] values)
			throws Exception {
		IDataXMLCoder coder = new IDataXMLCoder();
		IData[] runs = new IData[values.length];
		for (int i = 0; i < values.length; i++) {
			File dir = new File(path + "/0000" + (i + 1));
			dir.mkdirs();
			// Runs are selected by the id that meta.xml also carries. The names are case0, case1
			// and so on, which gives result keys such as case1::id1.
			runs[i] = doc("id", "id" + i);
			coder.writeToFile(new File(dir, "meta.xml"), doc("id", "id" + i, "name", "case" + i));
			coder.writeToFile(new File(dir, "test-input.xml"), doc("k", values[i][0]));
			// The expected value is wrapped in $document, mirroring what pipelineToDocument
			// returns.
			coder.writeToFile(new File(dir, expected), doc("$document", doc("k", values[i][1])));
		}
		create(path, service, suiteService, runs);
	}

	/**
	 * Builds suite data from the folders of the given runs, then generates the suite service in
	 * Exec_Test; fails unless generation succeeds.
	 */
	private static void create(String path, String service, String suiteService, IData[] runs) throws Exception {
		IData data = call("iw.test.generate.service:createTestSuiteData", "service-name", service, "test-suite-path",
				path, "runs", runs).getAsIData("test-suite");
		assertEquals("true", call("iw.test.generate.service:createTestSuiteService", "target-package", "Exec_Test",
				"test-suite-service-name", suiteService, "test-suite-path", path, "test-suite", data)
				.getAsString("$success"));
	}

	private static IDataMap results(Object... fields) throws Exception {
		return new IDataMap(call("iw.test.results.pub:get", fields).getAsIData("results"));
	}

	@Test
	public void suiteRunsOverHttpAndResultsShowPassedAndFailedCases() throws Exception {
		// Results are cleared first so that the counts cover only this run.
		call("iw.test.results.pub:clear");
		// The suite service runs over HTTP as a client would call it; the stream is only opened
		// and closed.
		new URL("http://localhost:" + TestServer.port + "/invoke/exec_test.doc/run_ts").openStream().close();
		// test-suite-name is a regular expression, which is why the dots are escaped here.
		IDataMap suite = results("test-suite-name", "iw\\.test\\.util\\..*");
		assertEquals(SUITE, suite.get("name"));
		assertEquals(Boolean.FALSE, suite.get("result"));
		// total counts the recorded cases. One failing case makes the whole suite result false.
		assertEquals(3, suite.get("total"));
		assertEquals(2, suite.get("passed"));
		assertEquals(1, suite.get("failed"));
		// test-case-names narrows each suite's testCases to the named cases.
		IDataMap second = new IDataMap(results("test-case-names", new String[] { "case1" }).getAsIDataArray("testSuites")[0]);
		IDataMap failed = new IDataMap(second.getAsIDataArray("testCases")[0]);
		assertEquals("case1::id1", failed.get("name"));
		assertEquals(Boolean.FALSE, failed.get("result"));
		// pipelineXml holds the actual pipeline as XML, so the returned v appears as element text.
		assertTrue(failed.getAsString("pipelineXml").contains(">v<"));

		// clear reports the suites it removed, and afterwards the results are empty.
		assertTrue(Arrays.asList(call("iw.test.results.pub:clear").getAsStringArray("testSuites")).contains(SUITE));
		IDataMap empty = results();
		assertEquals(0, empty.get("total"));
		assertEquals(0, empty.getAsIDataArray("testSuites").length);
	}

	@Test
	public void indexRunsOneCaseAndDefinitionOnlyRunsNone() throws Exception {
		call("iw.test.results.pub:clear");
		// With definition-only the suite service records nothing, but still returns its base-dir.
		IDataMap definition = call("exec_test.doc:run_ts", "definition-only", "true");
		assertEquals("cases/exec", definition.get("base-dir"));
		assertEquals(0, results().get("total"));

		// index is zero-based, so 2 runs only the third case.
		call("exec_test.doc:run_ts", "index", "2");
		IDataMap suite = results("test-suite-name", SUITE);
		assertEquals(1, suite.get("total"));
		assertEquals("case2::id2", new IDataMap(suite.getAsIDataArray("testCases")[0]).get("name"));
		// The suite result covers only the cases that ran, so it passes.
		assertEquals(Boolean.TRUE, suite.get("result"));
	}

	@Test
	public void errorExpectationPassesWhenTheServiceFails() throws Exception {
		// With remote-alias no stubs are built, and the failing call still satisfies the error
		// expectation.
		call("exec_test.err:run_ts", "remote-alias", "(local)");
		IDataMap suite = results("test-suite-name", "iw.test.execution.util.throwException");
		assertEquals(1, suite.get("passed"));
		assertEquals(Boolean.TRUE, suite.get("result"));
	}

	@Test
	public void recordedStubAnswersForTheStubbedServiceOnlyWhileItsCaseRuns() throws Exception {
		IDataXMLCoder coder = new IDataXMLCoder();
		IData[] runs = new IData[2];
		for (int i = 0; i < 2; i++) {
			File dir = new File("cases/stubbed/0000" + (i + 1));
			// Each case has one recorded instance of pipelineToDocument, whose input is k=alpha.
			File instance = new File(dir, "stub-iw.test.util.pub.pipelineToDocument/00001");
			instance.mkdirs();
			runs[i] = doc("id", "s" + i);
			coder.writeToFile(new File(dir, "meta.xml"), doc("id", "s" + i, "name", "stubbed" + i));
			// invoke passes this service and pipeline on. Case 0 sends alpha and case 1 sends
			// beta.
			coder.writeToFile(new File(dir, "test-input.xml"), doc("service", "iw.test.util.pub:pipelineToDocument",
					"pipeline", doc("k", i == 0 ? "alpha" : "beta")));
			coder.writeToFile(new File(dir, "test-output.xml"), doc("pipeline", doc("$document", doc("k", "from-stub"))));
			coder.writeToFile(new File(instance, "test-input.xml"), doc("k", "alpha"));
			coder.writeToFile(new File(instance, "test-output.xml"), doc("$document", doc("k", "from-stub")));
		}
		// The suite runs invoke, so the stubbed pipelineToDocument is called from inside each
		// case.
		create("cases/stubbed", "iw.test.execution.util:invoke", "exec_test.stub:run_ts", runs);

		call("exec_test.stub:run_ts");
		IDataMap suite = results("test-suite-name", "iw.test.execution.util.invoke");
		// Only case 0 matches the recorded input alpha and receives from-stub; case 1's beta
		// matches no instance.
		assertEquals(1, suite.get("passed"));
		IDataMap unmatched = results("test-suite-name", "iw.test.execution.util.invoke", "test-case-names",
				new String[] { "stubbed1" });
		// The stub's failure reaches the recorded pipeline, naming the stub folder relative to the
		// suite.
		assertTrue(new IDataMap(unmatched.getAsIDataArray("testCases")[0]).getAsString("pipelineXml").contains(
				"No recorded stub of iw.test.util.pub:pipelineToDocument in 00002" + File.separator
						+ "stub-iw.test.util.pub.pipelineToDocument matches its input"));
		// The stub is unregistered after the run, so a direct call returns the real result, alpha.
		assertEquals("alpha", new IDataMap(call("iw.test.util.pub:pipelineToDocument", "k", "alpha").getAsIData("$document")).get("k"));
	}
}
