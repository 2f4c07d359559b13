/* The package's jobs, each through its own service on the stand-in server. */
package iw.test;

import static iw.test.TestServer.call;
import static iw.test.TestServer.doc;
import static org.junit.Assert.*;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.data.IData;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.net.URL;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

public class PackageServicesTest {

	/**
	 * The test server is started before any test of this class runs.
	 */
	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	/**
	 * GETs /invoke/<folder>/<service> on the test server and returns the body as UTF-8 text.
	 * try-with-resources closes the stream.
	 */
	private static String http(String path) throws Exception {
		try (java.io.InputStream in = new URL("http://localhost:" + TestServer.port + "/invoke/" + path).openStream()) {
			return IOUtils.toString(in, "utf-8");
		}
	}

	@Test
	public void adminInfoOverHttpGivesProductTrialLicenceAndPort() throws Exception {
		String xml = http("iw.test.admin/info");
		// Over HTTP the service's output arrives as IData XML, which is decoded here.
		IDataMap out = new IDataMap(new IDataXMLCoder().decode(IOUtils.toInputStream(xml, "utf-8")));
		assertEquals("IwTest", new IDataMap(out.getAsIData("product")).getAsString("name"));
		IDataMap license = new IDataMap(out.getAsIData("license"));
		// With no saved licence the trial applies, with a test case limit n of 50.
		assertEquals("temporary", license.getAsString("type"));
		assertEquals(50, license.get("n"));
		assertEquals(String.valueOf(TestServer.port), new IDataMap(out.getAsIData("host")).getAsString("port"));
	}

	@Test
	public void savedLicenceThatDoesNotVerifyKeepsTheTrialLimit() throws Exception {
		// Saving without a license input fails.
		assertEquals("false", call("iw.test.admin:saveLicense").getAsString("$success"));
		String unsigned = "{\"IwLicense\":{\"Product\":\"IwTest\",\"Version\":\"9.0\",\"Licensee\":\"anyone\","
				+ "\"Features\":[],\"Signature\":\"00\",\"ValidUntil\":\"2099-01-01\"}}";
		try {
			// This licence's signature does not verify. It is saved and reported as permanent but
			// not valid, and the limit stays at the trial's 50.
			IDataMap saved = call("iw.test.admin:saveLicense", "license", unsigned);
			assertEquals(saved.getAsString("$message"), "true", saved.getAsString("$success"));
			IDataMap license = new IDataMap(call("iw.test.admin:info").getAsIData("license"));
			assertEquals("permanent", license.get("type"));
			assertEquals(false, license.get("valid"));
			assertEquals(50, license.get("n"));
		} finally {
			// Deleting the file and calling init restore the trial licence, as the last assertion
			// checks.
			new File("config/iw-test-license.json").delete();
			call("iw.test.admin:init");
		}
		assertEquals("temporary", new IDataMap(call("iw.test.admin:info").getAsIData("license")).get("type"));
	}

	@Test
	public void configGetAndSetRejectingAValue() throws Exception {
		assertEquals("testfiles", call("iw.test.config:get").getAsString("generate.test.package.folder"));
		// A negative interval and an upper-case boolean are both reported in one message, and
		// nothing is saved, so the interval stays 2000.
		IDataMap out = call("iw.test.config:set", TestServer.settings("-5", "TRUE"));
		assertEquals("false", out.getAsString("$success"));
		String message = out.getAsString("$message");
		assertTrue(message, message.contains("record.sample.interval.ms must not be negative"));
		assertTrue(message, message.contains("assertion.datatype.ignore must be true or false"));
		assertEquals("2000", call("iw.test.config:get").getAsString("record.sample.interval.ms"));
		assertTrue(new String(java.nio.file.Files.readAllBytes(new File("config/iw-test.cnf").toPath()))
				.contains("logger.level=info"));
		// With a directory in place of the config file, writing fails, so even valid settings
		// return false. finally removes the directory.
		File file = new File("config/iw-test.cnf");
		file.delete();
		file.mkdir();
		try {
			assertEquals("false", call("iw.test.config:set", TestServer.settings("2000", "false")).getAsString("$success"));
		} finally {
			file.delete();
		}
	}

	@Test
	public void loggingLogsListsShowsAndSetsLevel() throws Exception {
		// The warn message goes through the named logger and ends up in iwtest.log.
		call("iw.test.logging:log", "logger", "iw.test.check", "level", "warn", "message", "hello from the test");
		assertTrue(Arrays.asList(call("iw.test.logging:getLogFiles").getAsStringArray("log-files")).contains("iwtest.log"));
		assertTrue(http("iw.test.logging/getLogContent?log-file=iwtest.log").contains("hello from the test"));
		// A path that leads outside the logs folder is refused.
		IDataMap outside = call("iw.test.logging:getLogContent", "log-file", "../config/remote.cnf");
		assertEquals("false", outside.getAsString("$success"));
		assertTrue(outside.getAsString("$message").contains("not in the logs folder"));
		// setLevel changes the log4j level of that logger, which is read back directly.
		call("iw.test.logging:setLevel", "logger", "iw.test.check", "level", "debug");
		assertEquals("DEBUG", Logger.getLogger("iw.test.check").getLevel().toString());
	}

	@Test
	public void utilSavesRestoresAndWrapsPipelines() throws Exception {
		// A string, a string list and a Long, so that the round trip can check the types.
		IData document = doc("a", "1", "list", new String[] { "x", "y" }, "n", 5L);
		IDataMap saved = call("iw.test.util.pub:savePipelineToFile", "$document", document, "$path", "cases/saved.xml");
		assertEquals(saved.getAsString("$message"), "true", saved.getAsString("$success"));
		// overwrite false refuses a file that already exists.
		IDataMap again = call("iw.test.util.pub:savePipelineToFile", "$document", document, "$path", "cases/saved.xml",
				"overwrite", "false");
		assertEquals("false", again.getAsString("$success"));
		IDataMap restored = new IDataMap(call("iw.test.util.pub:restorePipelineFromFile", "$path", "cases/saved.xml")
				.getAsIData("$document"));
		assertEquals("1", restored.get("a"));
		assertArrayEquals(new String[] { "x", "y" }, (String[]) restored.get("list"));
		// The Long comes back as a Long, not as text.
		assertEquals(5L, restored.get("n"));
		// pipelineToDocument wraps the whole pipeline under one $document key.
		IDataMap wrapped = call("iw.test.util.pub:pipelineToDocument", "a", "1", "b", "2");
		assertEquals(1, countKeys(wrapped.getIData()));
		assertEquals("2", new IDataMap(wrapped.getAsIData("$document")).get("b"));

		IData nested = doc("d", doc("a", "1"), "n", 5);
		// With $package the file is written under packages/<package>/.
		assertEquals("true", call("iw.test.util.pub:savePipelineToFile", "$document", nested, "$path", "nested.xml",
				"$package", "IwTest").getAsString("$success"));
		assertTrue(new File("packages/IwTest/nested.xml").exists());
		// Restoring this file through invoke marks the returned pipeline $problematic.
		IDataMap invoked = call("iw.test.execution.util:invoke", "service", "iw.test.util.pub:restorePipelineFromFile",
				"pipeline", doc("$path", "nested.xml"));
		assertEquals("true", new IDataMap(invoked.getAsIData("pipeline")).get("$problematic"));
		// $raw saves the given XML text instead of encoding a document.
		assertEquals("true", call("iw.test.util.pub:savePipelineToFile", "$raw", "<v type=\"IData\"/>",
				"$path", "raw.xml", "$package", "IwTest").getAsString("$success"));
		assertTrue(new File("packages/IwTest/raw.xml").exists());
		// Without $package the path is taken from the working directory; the file is deleted by
		// the check.
		assertEquals("true", call("iw.test.util.pub:savePipelineToFile", "$document", document, "$path", "bare.xml")
				.getAsString("$success"));
		assertTrue(new File("bare.xml").delete());
	}

	private static int countKeys(IData data) {
		int n = 0;
		for (com.wm.data.IDataCursor c = data.getCursor(); c.next();)
			n++;
		return n;
	}

	@Test
	public void executionUtilInvokesThrowsReadsStubsAndRepairs() throws Exception {
		// invoke returns the called service's pipeline under pipeline, without a
		// throwExceptionOnError key.
		IDataMap invoked = call("iw.test.execution.util:invoke", "service", "iw.test.util.pub:pipelineToDocument",
				"pipeline", doc("k", "v"));
		IDataMap pipeline = new IDataMap(invoked.getAsIData("pipeline"));
		assertEquals("v", new IDataMap(pipeline.getAsIData("$document")).get("k"));
		assertFalse(pipeline.containsKey("throwExceptionOnError"));
		// throwException throws with the given message, and the test expects call to surface it as
		// a RuntimeException.
		try {
			call("iw.test.execution.util:throwException", "message", "planned failure");
			fail();
		} catch (RuntimeException e) {
			assertEquals("planned failure", e.getMessage());
		}
		IDataXMLCoder coder = new IDataXMLCoder();
		// A stub folder stub-a.b.c with one instance, 00001, whose output is out=7.
		File stub = new File("cases/suite/00001/stub-a.b.c/00001");
		stub.mkdirs();
		coder.writeToFile(new File(stub, "test-output.xml"), doc("out", "7"));
		coder.writeToFile(new File("cases/suite/00001/meta.xml"), doc("id", "run-1", "name", "first"));
		// getStubData keys the instances under stub-data by their folder names.
		IDataMap stubs = call("iw.test.execution.util:getStubData", "base-dir", "cases/suite/00001", "stub-base-dir",
				"stub-a.b.c");
		IDataMap instance = new IDataMap(new IDataMap(stubs.getAsIData("stub-data")).getAsIData("00001"));
		assertEquals("7", new IDataMap(instance.getAsIData("output")).get("out"));

		IData suite = doc("test-cases", new IData[] { doc("id", "run-1"), doc("id", "none") });
		// getTestCaseDir sets dir in each case of the passed suite, in place, to the folder whose
		// meta.xml has that id. An id found in no folder gets no dir.
		call("iw.test.execution.util:getTestCaseDir", "base-dir", "cases/suite", "test-suite", suite);
		IData[] cases = new IDataMap(suite).getAsIDataArray("test-cases");
		assertEquals("00001", new IDataMap(cases[0]).get("dir"));
		assertNull(new IDataMap(cases[1]).get("dir"));

		IData expected = doc("id", "/\\d+/", "doc", doc("list", new String[] { "a", "/b+/" }));
		IData actual = doc("id", "42", "doc", doc("list", new String[] { "a", "bb" }), "text", "/lit/");
		// The repaired file takes the actual values but keeps each expected regexp that matches.
		// The literal /lit/ gains a leading backslash so that it is not read as a regexp.
		call("iw.test.execution.util:repairExpectedResults", "expected", expected, "actual", actual, "base-dir",
				"cases", "file-name", "repaired.xml");
		IDataMap repaired = new IDataMap(coder.readFromFile(new File("cases/repaired.xml")));
		assertEquals("/\\d+/", repaired.get("id"));
		assertArrayEquals(new String[] { "a", "/b+/" }, (String[]) new IDataMap(repaired.getAsIData("doc")).get("list"));
		assertEquals("\\/lit/", repaired.get("text"));
		// Paths such as /id and /b[1] map to the regexp found there, in the form putValueAt reads.
		assertEquals("/\\d+/", iw.test.execution.util.getPathsWithRegexp2(expected).get("/id"));
		assertEquals("/b+/", iw.test.execution.util.getPathsWithRegexp2(doc("a", "x", "b", new String[] { "y", "/b+/" }))
				.get("/b[1]"));
	}

	@Test
	public void aliasesAddOnlyKnownServersListAndRemove() throws Exception {
		// Adding an alias for which no server is known fails.
		assertEquals("false", call("iw.test.alias:add", "alias", "nowhere").getAsString("$success"));
		assertEquals("true", call("iw.test.alias:add", "alias", "second").getAsString("$success"));
		assertTrue(Arrays.asList(call("iw.test.alias:list").getAsStringArray("aliases")).contains("second"));
		assertEquals("true", call("iw.test.alias:remove", "alias", "second").getAsString("$success"));
		assertFalse(Arrays.asList(call("iw.test.alias:list").getAsStringArray("aliases")).contains("second"));
	}

	@Test
	public void generateMakesSuiteDataAndServiceInEachMode() throws Exception {
		// For my.svc:run in My, the suite service is my_test.svc:run_ts, with _test added to the
		// first folder and _ts to the name, and the package is My_Test. A name without a colon
		// fails.
		IDataMap defaults = new IDataMap(call("iw.test.generate.service:getDefaults", "service-name", "my.svc:run",
				"package", "My").getAsIData("defaults"));
		assertEquals("my_test.svc:run_ts", defaults.get("test-suite-service-name"));
		assertEquals("My_Test", defaults.get("target-package"));
		assertEquals("false", call("iw.test.generate.service:getDefaults", "service-name", "my").getAsString("$success"));

		IDataXMLCoder coder = new IDataXMLCoder();
		for (String n : new String[] { "00001", "00002" }) {
			File dir = new File("cases/gen/" + n);
			dir.mkdirs();
			coder.writeToFile(new File(dir, "meta.xml"), doc("id", "id" + n, "name", "case" + n));
			coder.writeToFile(new File(dir, "test-input.xml"), doc("in", n));
			coder.writeToFile(new File(dir, "test-output.xml"), doc("out", n));
		}
		// Only runs listed by id become cases, here one of the two folders.
		IDataMap data = call("iw.test.generate.service:createTestSuiteData", "service-name", "my.svc:run",
				"test-suite-path", "cases/gen", "runs", new IData[] { doc("id", "id00001") });
		assertEquals(data.getAsString("$message"), "true", data.getAsString("$success"));
		IData[] cases = new IDataMap(data.getAsIData("test-suite")).getAsIDataArray("test-cases");
		assertEquals(1, cases.length);
		// File names are relative to the suite path, joined with the platform separator.
		assertEquals("00001" + File.separator + "test-input.xml",
				new IDataMap(new IDataMap(cases[0]).getAsIData("input")).get("file-name"));

		call("wm.server.packages:packageCreate", "package", "My_Test");
		call("wm.server.packages:packageActivate", "package", "My_Test");
		// abort-if-exists succeeds the first time and fails once the service exists.
		assertEquals("true", createSuiteService(data.getAsIData("test-suite"), "abort-if-exists").getAsString("$success"));
		assertEquals("false", createSuiteService(suite("id00001"), "abort-if-exists").getAsString("$success"));
		// merge adds the new case and keeps the existing one, giving two.
		IDataMap merged = createSuiteService(suite("id00001", "id00002"), "merge");
		assertEquals(merged.getAsString("$message"), "true", merged.getAsString("$success"));
		assertEquals(2, suiteCases().length);

		// merge keeps the existing case's name, merge-overwrite replaces it, and overwrite then
		// replaces the whole case list.
		createSuiteService(renamed("id00002"), "merge");
		assertEquals("case00002", new IDataMap(suiteCases()[1]).get("name"));
		createSuiteService(renamed("id00002"), "merge-overwrite");
		assertEquals("renamed", new IDataMap(suiteCases()[1]).get("name"));
		createSuiteService(suite("id00001"), "overwrite");
		assertEquals(1, suiteCases().length);

		// A flow holding only a map step has no invoke of execute, so merging into it fails.
		FlowRoot root = new FlowRoot(null);
		FlowMap step = new FlowMap(null);
		step.addNode(new FlowMapSet(null));
		root.addNode(step);
		ServerAPI.registerFlowService("My_Test", NSName.create("my_test.svc:mapped_ts"), root, null);
		Object[] merge = { "target-package", "My_Test", "test-suite-service-name", "my_test.svc:mapped_ts",
				"test-suite-path", "cases/gen", "test-suite", suite("id00001", "id00002"), "mode", "merge" };
		assertEquals("false", call("iw.test.generate.service:createTestSuiteService", merge).getAsString("$success"));
		// Adding an invoke of execute whose input map sets test-suite lets merge succeed, and the
		// merged suite is written into that set map.
		Values values = new Values();
		values.put("service", "iw.test.execution.pub:execute");
		FlowInvoke invoke = new FlowInvoke(values);
		invoke.setInputMap(new FlowMap(null));
		FlowMapSet suiteSet = new FlowMapSet(null);
		suiteSet.setField("test-suite", 4, 0);
		suiteSet.setInput(suite("id00001"));
		invoke.getInputMap().addNode(suiteSet);
		root.addNode(invoke);
		assertEquals("true", call("iw.test.generate.service:createTestSuiteService", merge).getAsString("$success"));
		assertEquals(2, new IDataMap((IData) suiteSet.getInput()).getAsIDataArray("test-cases").length);
	}

	/**
	 * Builds suite data for the runs with these ids from cases/gen.
	 */
	private static IData suite(String... ids) throws Exception {
		IData[] runs = new IData[ids.length];
		for (int i = 0; i < ids.length; i++)
			runs[i] = doc("id", ids[i]);
		return call("iw.test.generate.service:createTestSuiteData", "service-name", "my.svc:run", "test-suite-path",
				"cases/gen", "runs", runs).getAsIData("test-suite");
	}

	/** The suite of the one case of this id, with the name "renamed". */
	private static IData renamed(String id) throws Exception {
		IData suite = suite(id);
		new IDataMap(new IDataMap(suite).getAsIDataArray("test-cases")[0]).put("name", "renamed");
		return suite;
	}

	/**
	 * Generates my_test.svc:run_ts in My_Test from the given suite in the given mode.
	 */
	private static IDataMap createSuiteService(IData suite, String mode) throws Exception {
		return call("iw.test.generate.service:createTestSuiteService", "target-package", "My_Test",
				"test-suite-service-name", "my_test.svc:run_ts", "test-suite-path", "cases/gen", "test-suite", suite,
				"mode", mode);
	}

	/** The test cases that the flow of my_test.svc:run_ts hands to execute. */
	private static IData[] suiteCases() {
		// The suite is read from the flow's first node, an invoke whose first set map holds the
		// test-suite input.
		com.wm.app.b2b.server.FlowSvcImpl flow = (com.wm.app.b2b.server.FlowSvcImpl) com.wm.app.b2b.server.ns.Namespace
				.getService(com.wm.lang.ns.NSName.create("my_test.svc:run_ts"));
		com.wm.lang.flow.FlowInvoke invoke = (com.wm.lang.flow.FlowInvoke) flow.getFlowRoot().getNodes()[0];
		IData suiteInput = (IData) invoke.getInputMap().getSetMaps()[0].getInput();
		return new IDataMap(suiteInput).getAsIDataArray("test-cases");
	}
}
