/*
 * Makes a server root in the working directory (packages/IwTest and IwTestAgent from the repo,
 * config/, logs/, a remote alias "second"), starts the stand-in server on it once and invokes
 * services. The server of the alias "second", with no packages, runs in its own process once
 * a test asks for it.
 */
package iw.test;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

public final class TestServer {
	static int port, secondPort;
	private static Process second;

	static synchronized void start() throws Exception {
		if (port != 0)
			return;
		File repo = new File(System.getProperty("iwtest.repo", "../.."));
		for (String dir : new String[] { "config", "logs", "packages", "cases" })
			FileUtils.deleteDirectory(new File(dir));
		FileUtils.copyDirectory(new File(repo, "package/IwTest"), new File("packages/IwTest"));
		FileUtils.copyDirectory(new File(repo, "stubs/package/IwTestAgent"), new File("packages/IwTestAgent"));
		new File("logs").mkdirs();
		new File("config").mkdirs();
		port = freePort();
		secondPort = freePort();
		Files.writeString(new File("config/remote.cnf").toPath(), "second.host=localhost\nsecond.port=" + secondPort + "\n");
		Server.start(new File("."), port);
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Starts the server of the alias "second" in a new root and waits until it answers. */
	static synchronized void startSecond() throws Exception {
		if (second != null)
			return;
		File root = new File("../second-root");
		FileUtils.deleteDirectory(root);
		new File(root, "packages").mkdirs();
		second = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), Server.class.getName(), root.getAbsolutePath(),
				String.valueOf(secondPort)).directory(root).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(second::destroy));
		for (int i = 0; i < 100; i++)
			try (Socket socket = new Socket(java.net.InetAddress.getLoopbackAddress(), secondPort)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		throw new IOException("The second server did not start");
	}

	/** The inputs of iw.test.config:set, each valid but the two given. */
	static Object[] settings(String interval, String datatypeIgnore) {
		return new Object[] { "generate.test.suite.service.suffix", "_ts", "generate.test.suite.service.infix", "_test",
				"generate.test.package.suffix", "_Test", "generate.test.package.folder", "testfiles",
				"record.storage.location", "pipeline", "record.services.use.service.signature", "true",
				"record.stubs.use.service.signature", "true", "record.sample.interval.ms", interval,
				"execute.expand.file.assertions", "true", "assertion.datatype.ignore", datatypeIgnore,
				"ui.distributed.enabled", "false", "logger.level", "INFO" };
	}

	/** A document of the given keys and values, in turn. */
	static IData doc(Object... fields) {
		IDataMap map = new IDataMap();
		for (int i = 0; i < fields.length; i += 2)
			map.put((String) fields[i], fields[i + 1]);
		return map.getIData();
	}

	static IDataMap call(String service, Object... fields) throws Exception {
		IDataMap map = new IDataMap(doc(fields));
		Service.doInvoke(NSName.create(service), map.getIData());
		return map;
	}
}
