/* The package's jobs, each through its own service on the stand-in server. */
package iw.test;

import static iw.test.TestServer.call;
import static org.junit.Assert.*;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.net.URL;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

public class PackageServicesTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	private static String http(String path) throws Exception {
		try (java.io.InputStream in = new URL("http://localhost:" + TestServer.port + "/invoke/" + path).openStream()) {
			return IOUtils.toString(in, "utf-8");
		}
	}

	private static IDataMap doc(Object... fields) {
		IDataMap map = new IDataMap();
		for (int i = 0; i < fields.length; i += 2)
			map.put((String) fields[i], fields[i + 1]);
		return map;
	}

	@Test
	public void adminInfoOverHttpGivesProductTrialLicenceAndPort() throws Exception {
		String xml = http("iw.test.admin/info");
		IDataMap out = new IDataMap(new IDataXMLCoder().decode(IOUtils.toInputStream(xml, "utf-8")));
		assertEquals("IwTest", new IDataMap(out.getAsIData("product")).getAsString("name"));
		IDataMap license = new IDataMap(out.getAsIData("license"));
		assertEquals("temporary", license.getAsString("type"));
		assertEquals(50, license.get("n"));
		assertEquals(String.valueOf(TestServer.port), new IDataMap(out.getAsIData("host")).getAsString("port"));
	}

	@Test
	public void configGetAndSetRejectingAValue() throws Exception {
		assertEquals("testfiles", call("iw.test.config:get").getAsString("generate.test.package.folder"));
		IDataMap out = call("iw.test.config:set", TestServer.settings("-5", "TRUE"));
		assertEquals("false", out.getAsString("$success"));
		String message = out.getAsString("$message");
		assertTrue(message, message.contains("record.sample.interval.ms must not be negative"));
		assertTrue(message, message.contains("assertion.datatype.ignore must be true or false"));
		assertEquals("2000", call("iw.test.config:get").getAsString("record.sample.interval.ms"));
		assertTrue(new String(java.nio.file.Files.readAllBytes(new File("config/iw-test.cnf").toPath()))
				.contains("logger.level=info"));
	}

	@Test
	public void loggingLogsListsShowsAndSetsLevel() throws Exception {
		call("iw.test.logging:log", "logger", "iw.test.check", "level", "warn", "message", "hello from the test");
		assertTrue(Arrays.asList(call("iw.test.logging:getLogFiles").getAsStringArray("log-files")).contains("iwtest.log"));
		assertTrue(http("iw.test.logging/getLogContent?log-file=iwtest.log").contains("hello from the test"));
		IDataMap outside = call("iw.test.logging:getLogContent", "log-file", "../config/remote.cnf");
		assertEquals("false", outside.getAsString("$success"));
		assertTrue(outside.getAsString("$message").contains("not in the logs folder"));
		call("iw.test.logging:setLevel", "logger", "iw.test.check", "level", "debug");
		assertEquals("DEBUG", Logger.getLogger("iw.test.check").getLevel().toString());
	}

	@Test
	public void utilSavesRestoresAndWrapsPipelines() throws Exception {
		IData document = doc("a", "1", "list", new String[] { "x", "y" }, "n", 5L).getIData();
		IDataMap saved = call("iw.test.util.pub:savePipelineToFile", "$document", document, "$path", "cases/saved.xml");
		assertEquals(saved.getAsString("$message"), "true", saved.getAsString("$success"));
		IDataMap again = call("iw.test.util.pub:savePipelineToFile", "$document", document, "$path", "cases/saved.xml",
				"overwrite", "false");
		assertEquals("false", again.getAsString("$success"));
		IDataMap restored = new IDataMap(call("iw.test.util.pub:restorePipelineFromFile", "$path", "cases/saved.xml")
				.getAsIData("$document"));
		assertEquals("1", restored.get("a"));
		assertArrayEquals(new String[] { "x", "y" }, (String[]) restored.get("list"));
		assertEquals(5L, restored.get("n"));
		IDataMap wrapped = call("iw.test.util.pub:pipelineToDocument", "a", "1", "b", "2");
		assertEquals(1, countKeys(wrapped.getIData()));
		assertEquals("2", new IDataMap(wrapped.getAsIData("$document")).get("b"));
	}

	private static int countKeys(IData data) {
		int n = 0;
		for (com.wm.data.IDataCursor c = data.getCursor(); c.next();)
			n++;
		return n;
	}

	@Test
	public void executionUtilInvokesThrowsReadsStubsAndRepairs() throws Exception {
		IDataMap invoked = call("iw.test.execution.util:invoke", "service", "iw.test.util.pub:pipelineToDocument",
				"pipeline", doc("k", "v").getIData());
		IDataMap pipeline = new IDataMap(invoked.getAsIData("pipeline"));
		assertEquals("v", new IDataMap(pipeline.getAsIData("$document")).get("k"));
		assertFalse(pipeline.containsKey("throwExceptionOnError"));
		try {
			call("iw.test.execution.util:throwException", "message", "planned failure");
			fail();
		} catch (RuntimeException e) {
			assertEquals("planned failure", e.getMessage());
		}
		IDataXMLCoder coder = new IDataXMLCoder();
		File stub = new File("cases/suite/00001/stub-a.b.c/00001");
		stub.mkdirs();
		coder.writeToFile(new File(stub, "test-output.xml"), doc("out", "7").getIData());
		coder.writeToFile(new File("cases/suite/00001/meta.xml"), doc("id", "run-1", "name", "first").getIData());
		IDataMap stubs = call("iw.test.execution.util:getStubData", "base-dir", "cases/suite/00001", "stub-base-dir",
				"stub-a.b.c");
		IDataMap instance = new IDataMap(new IDataMap(stubs.getAsIData("stub-data")).getAsIData("00001"));
		assertEquals("7", new IDataMap(instance.getAsIData("output")).get("out"));

		IData suite = doc("test-cases", new IData[] { doc("id", "run-1").getIData(), doc("id", "none").getIData() })
				.getIData();
		call("iw.test.execution.util:getTestCaseDir", "base-dir", "cases/suite", "test-suite", suite);
		IData[] cases = new IDataMap(suite).getAsIDataArray("test-cases");
		assertEquals("00001", new IDataMap(cases[0]).get("dir"));
		assertNull(new IDataMap(cases[1]).get("dir"));

		IData expected = doc("id", "/\\d+/", "doc", doc("list", new String[] { "a", "/b+/" }).getIData()).getIData();
		IData actual = doc("id", "42", "doc", doc("list", new String[] { "a", "bb" }).getIData(), "text", "/lit/")
				.getIData();
		call("iw.test.execution.util:repairExpectedResults", "expected", expected, "actual", actual, "base-dir",
				"cases", "file-name", "repaired.xml");
		IDataMap repaired = new IDataMap(coder.readFromFile(new File("cases/repaired.xml")));
		assertEquals("/\\d+/", repaired.get("id"));
		assertArrayEquals(new String[] { "a", "/b+/" }, (String[]) new IDataMap(repaired.getAsIData("doc")).get("list"));
		assertEquals("\\/lit/", repaired.get("text"));
	}

	@Test
	public void aliasesAddOnlyKnownServersListAndRemove() throws Exception {
		assertEquals("false", call("iw.test.alias:add", "alias", "nowhere").getAsString("$success"));
		assertEquals("true", call("iw.test.alias:add", "alias", "second").getAsString("$success"));
		assertTrue(Arrays.asList(call("iw.test.alias:list").getAsStringArray("aliases")).contains("second"));
		assertEquals("true", call("iw.test.alias:remove", "alias", "second").getAsString("$success"));
		assertFalse(Arrays.asList(call("iw.test.alias:list").getAsStringArray("aliases")).contains("second"));
	}

	@Test
	public void generateMakesSuiteDataAndServiceThatMerges() throws Exception {
		IDataMap defaults = new IDataMap(call("iw.test.generate.service:getDefaults", "service-name", "my.svc:run",
				"package", "My").getAsIData("defaults"));
		assertEquals("my_test.svc:run_ts", defaults.get("test-suite-service-name"));
		assertEquals("My_Test", defaults.get("target-package"));
		assertEquals("false", call("iw.test.generate.service:getDefaults", "service-name", "my").getAsString("$success"));

		IDataXMLCoder coder = new IDataXMLCoder();
		for (String n : new String[] { "00001", "00002" }) {
			File dir = new File("cases/gen/" + n);
			dir.mkdirs();
			coder.writeToFile(new File(dir, "meta.xml"), doc("id", "id" + n, "name", "case" + n).getIData());
			coder.writeToFile(new File(dir, "test-input.xml"), doc("in", n).getIData());
			coder.writeToFile(new File(dir, "test-output.xml"), doc("out", n).getIData());
		}
		IDataMap data = call("iw.test.generate.service:createTestSuiteData", "service-name", "my.svc:run",
				"test-suite-path", "cases/gen", "runs", new IData[] { doc("id", "id00001").getIData() });
		assertEquals(data.getAsString("$message"), "true", data.getAsString("$success"));
		IData[] cases = new IDataMap(data.getAsIData("test-suite")).getAsIDataArray("test-cases");
		assertEquals(1, cases.length);
		assertEquals("00001" + File.separator + "test-input.xml",
				new IDataMap(new IDataMap(cases[0]).getAsIData("input")).get("file-name"));

		call("wm.server.packages:packageCreate", "package", "My_Test");
		call("wm.server.packages:packageActivate", "package", "My_Test");
		Object[] create = { "target-package", "My_Test", "test-suite-service-name", "my_test.svc:run_ts",
				"test-suite-path", "cases/gen", "test-suite", data.getAsIData("test-suite") };
		assertEquals("true", call("iw.test.generate.service:createTestSuiteService", create).getAsString("$success"));
		assertEquals("false", call("iw.test.generate.service:createTestSuiteService", create).getAsString("$success"));
		IData both = call("iw.test.generate.service:createTestSuiteData", "service-name", "my.svc:run",
				"test-suite-path", "cases/gen", "runs",
				new IData[] { doc("id", "id00001").getIData(), doc("id", "id00002").getIData() }).getAsIData("test-suite");
		IDataMap merged = call("iw.test.generate.service:createTestSuiteService", "target-package", "My_Test",
				"test-suite-service-name", "my_test.svc:run_ts", "test-suite-path", "cases/gen", "test-suite", both,
				"mode", "merge");
		assertEquals(merged.getAsString("$message"), "true", merged.getAsString("$success"));
		com.wm.app.b2b.server.FlowSvcImpl flow = (com.wm.app.b2b.server.FlowSvcImpl) com.wm.app.b2b.server.ns.Namespace
				.getService(com.wm.lang.ns.NSName.create("my_test.svc:run_ts"));
		com.wm.lang.flow.FlowInvoke invoke = (com.wm.lang.flow.FlowInvoke) flow.getFlowRoot().getNodes()[0];
		IData suiteInput = (IData) invoke.getInputMap().getSetMaps()[0].getInput();
		assertEquals(2, new IDataMap(suiteInput).getAsIDataArray("test-cases").length);
	}
}
