/*
 * Makes a server root in the working directory (packages/IwTest from the repo, config/, logs/,
 * a remote alias "second"), starts the stand-in server on it once and invokes services.
 */
package iw.test;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.lang.ns.NSName;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

public final class TestServer {
	static int port;

	static synchronized void start() throws Exception {
		if (port != 0)
			return;
		File repo = new File(System.getProperty("iwtest.repo", "../.."));
		for (String dir : new String[] { "config", "logs", "packages", "cases" })
			FileUtils.deleteDirectory(new File(dir));
		FileUtils.copyDirectory(new File(repo, "package/IwTest"), new File("packages/IwTest"));
		new File("logs").mkdirs();
		new File("config").mkdirs();
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Files.writeString(new File("config/remote.cnf").toPath(), "second.host=localhost\nsecond.port=" + port + "\n");
		Server.start(new File("."), port);
	}

	static IDataMap call(String service, Object... fields) throws Exception {
		IDataMap map = new IDataMap();
		for (int i = 0; i < fields.length; i += 2)
			map.put((String) fields[i], fields[i + 1]);
		Service.doInvoke(NSName.create(service), map.getIData());
		return map;
	}
}
