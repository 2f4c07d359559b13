/* The jobs that go through the agent package: recording, download, settings and agent install. */
package iw.test;

import static iw.test.TestServer.call;
import static iw.test.TestServer.doc;
import static org.junit.Assert.*;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class AgentTest {

	/**
	 * The test server is started before any test of this class runs.
	 */
	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	/**
	 * Searches the agents that iw.test.ui.config:get reports for the one whose $alias equals
	 * alias; fails the test if there is none.
	 */
	private static IDataMap agent(String alias) throws Exception {
		for (IData agent : call("iw.test.ui.config:get").getAsIDataArray("agents"))
			if (alias.equals(new IDataMap(agent).get("$alias")))
				return new IDataMap(agent);
		throw new AssertionError("No agent entry for " + alias);
	}

	@Test
	public void recordsEnabledRunsWithStubsAndDownloadsThemOnce() throws Exception {
		// Both services are recorded, so each recorded run of invoke comes with one stub run of
		// pipelineToDocument, which it calls.
		String service = "iw.test.execution.util:invoke", stub = "iw.test.util.pub:pipelineToDocument";
		// startup, enable and on must all come before the calls for those calls to be recorded.
		call("iw.test.ui.record:startup");
		call("iw.test.ui.record:enable", "service-name", service);
		call("iw.test.ui.record:enable", "service-name", stub);
		call("iw.test.ui.record:on");
		for (String value : new String[] { "1", "2" })
			call(service, "service", stub, "pipeline", doc("k", value));
		IDataMap status = call("iw.test.ui.record:status");
		assertEquals("true", status.get("started"));
		assertEquals("true", status.get("on"));
		IData[] services = call("iw.test.ui.record:list").getAsIDataArray("services");
		assertEquals("2", new IDataMap(services[0]).get("runs"));

		// do-not-delete keeps the recorded runs after the download. The second download relies on
		// that to report the two runs as skipped.
		Object[] download = { "service-name", service, "target-package", "Rec_Test", "test-suite-service-name",
				"rec_test.util:invoke_ts", "do-not-delete", "true" };
		IDataMap first = call("iw.test.generate.service:download", download);
		assertEquals(first.getAsString("$message"), "2", first.get("downloaded"));
		// Downloaded runs go into numbered folders, so 00002 holds the second call, k=2.
		File dir = new File(first.getAsString("test-suite-path"), "00002");
		IDataXMLCoder coder = new IDataXMLCoder();
		assertNotNull(new IDataMap(coder.readFromFile(new File(dir, "meta.xml"))).get("id"));
		IDataMap input = new IDataMap(coder.readFromFile(new File(dir, "test-input.xml")));
		assertEquals("2", new IDataMap(input.getAsIData("pipeline")).get("k"));
		assertTrue(new File(dir, "test-output.xml").exists());
		// The stub's folder is named stub- followed by the service name with its colon turned into
		// a dot, and its runs are numbered inside it.
		File stubInput = new File(dir, "stub-iw.test.util.pub.pipelineToDocument/00001/test-input.xml");
		assertEquals("2", new IDataMap(coder.readFromFile(stubInput)).get("k"));

		// A third call is made while recording is still on, so only this new run is downloaded; it
		// goes to 00003.
		call(service, "service", stub, "pipeline", doc("k", "3"));
		call("iw.test.ui.record:off");
		IDataMap again = call("iw.test.generate.service:download", "service-name", service, "target-package",
				"Rec_Test", "test-suite-service-name", "rec_test.util:invoke_ts");
		assertEquals("1", again.get("downloaded"));
		assertEquals("2", again.get("skipped"));
		assertTrue(new File(first.getAsString("test-suite-path"), "00003/meta.xml").exists());
		// Three runs were recorded, and after this download without do-not-delete, the list shows
		// 2.
		assertEquals("2", new IDataMap(call("iw.test.ui.record:list").getAsIDataArray("services")[0]).get("runs"));

		// After removeall and disabling the stub service, only invoke is listed, with 0 runs, and
		// shutdown turns started to false.
		call("iw.test.ui.record:removeall");
		call("iw.test.ui.record:disable", "service-name", stub);
		call("iw.test.ui.record:shutdown");
		services = call("iw.test.ui.record:list").getAsIDataArray("services");
		assertEquals(1, services.length);
		assertEquals("0", new IDataMap(services[0]).get("runs"));
		assertEquals("false", call("iw.test.ui.record:status").get("started"));
	}

	@Test
	public void configSetConveysSettingsToTheAgent() throws Exception {
		// The first argument of settings is the sample interval in milliseconds and the second the
		// datatype-ignore flag, as the error messages in PackageServicesTest show.
		IDataMap out = call("iw.test.config:set", TestServer.settings("2000", "true"));
		assertEquals(out.getAsString("$message"), "true", out.getAsString("$success"));
		assertEquals("pipeline", call("iw.test.agent.config:get").get("record.storage.location"));
	}

	@Test
	public void uiConfigSetHandsTheSettingsToTheAgentOfTheAlias() throws Exception {
		// (local) is the alias of this server's own agent.
		call("iw.test.ui.config:set", "$alias", "(local)", "record.storage.location", "file");
		assertEquals("file", agent("(local)").get("record.storage.location"));
	}

	@Test
	public void installsTheAgentOnTheSecondServer() throws Exception {
		// The second server has no agent, so its alias reports agent-missing until installAgent
		// runs.
		TestServer.startSecond();
		assertEquals("version-ok", agent("(local)").get("$status"));
		call("iw.test.alias:add", "alias", "second");
		try {
			assertEquals("agent-missing", agent("second").get("$status"));
			IDataMap download = call("iw.test.generate.service:download", "$alias", "second", "service-name", "a.b:c",
					"target-package", "Rec_Test", "test-suite-service-name", "rec_test.b:c_ts");
			// A download through an alias without the agent fails with a message that names
			// IwTestAgent.
			assertTrue(download.getAsString("$message"), download.getAsString("$message").contains("IwTestAgent"));
			IDataMap installed = call("iw.test.admin:installAgent", "$alias", "second");
			assertEquals(installed.getAsString("$message"), "true", installed.get("$success"));
			assertEquals("version-ok", agent("second").get("$status"));
		} finally {
			// The alias is removed even if an assertion fails, so later tests that add second
			// start without it.
			call("iw.test.alias:remove", "alias", "second");
		}
	}
}
