/*
 * Stand-in of the server's built-in services that IwTest calls: remote aliases (config/remote.cnf
 * of the root: <alias>.host, <alias>.port, <alias>.ssl), pub.remote:invoke over HTTP, package
 * file upload (into the outdir folder of the root), package install from the pkgin folder,
 * package create and activate.
 */
package com.wm.app.b2b.server;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.coder.IDataXMLCoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BuiltInServices {

	static void register() {
		Package pkg = new Package("WmRoot", new File(Server.root, "packages/WmRoot"), new Properties());
		Namespace.current().putPackage(pkg);
		String[][] services = { { "wm.server.remote:getServerAliases", "getServerAliases" },
				{ "wm.server.remote:getAliasValues", "getAliasValues" }, { "pub.remote:invoke", "invoke" },
				{ "wm.server.util:putPackageFile", "putPackageFile" },
				{ "pub.packages:installPackage", "installPackage" },
				{ "wm.server.packages:packageCreate", "packageCreate" },
				{ "wm.server.packages:packageActivate", "packageActivate" } };
		for (String[] service : services)
			try {
				Namespace.current().putNode(new JavaService(NSName.create(service[0]), pkg,
						BuiltInServices.class.getMethod(service[1], IData.class)), pkg);
			} catch (NoSuchMethodException e) {
				throw new IllegalStateException(e);
			}
	}

	private static Properties aliases() throws IOException {
		Properties aliases = new Properties();
		File file = new File(Server.root, "config/remote.cnf");
		if (file.exists())
			try (InputStream in = new FileInputStream(file)) {
				aliases.load(in);
			}
		return aliases;
	}

	public static void getServerAliases(IData pipeline) throws IOException {
		TreeSet<String> servers = new TreeSet<>();
		for (String key : aliases().stringPropertyNames())
			if (key.endsWith(".host"))
				servers.add(key.substring(0, key.length() - 5));
		new IDataMap(pipeline).put("servers", servers.toArray(new String[0]));
	}

	public static void getAliasValues(IData pipeline) throws IOException {
		IDataMap map = new IDataMap(pipeline);
		String alias = map.getAsString("alias");
		Properties aliases = aliases();
		if (aliases.getProperty(alias + ".host") == null)
			throw new ServiceException("Unknown remote server alias: " + alias);
		IDataMap values = new IDataMap();
		values.put("host", aliases.getProperty(alias + ".host"));
		values.put("port", aliases.getProperty(alias + ".port"));
		values.put("ssl", aliases.getProperty(alias + ".ssl", "no"));
		map.put("aliasValues", values.getIData());
	}

	/** Sends the pipeline to $service on the server named by $alias and merges its answer. */
	public static void invoke(IData pipeline) throws Exception {
		IDataMap map = new IDataMap(pipeline);
		String alias = map.getAsString("$alias");
		String service = map.getAsString("$service");
		Properties aliases = aliases();
		if (aliases.getProperty(alias + ".host") == null)
			throw new ServiceException("Unknown remote server alias: " + alias);
		IDataMap request = new IDataMap(IDataUtil.deepClone(pipeline));
		request.remove("$alias");
		request.remove("$service");
		// Here $scope is dropped and each call opens a new connection, unlike the server's
		// pub.remote:invoke, where $scope picks a session or a shared global session for the
		// alias.
		request.remove("$scope");
		URL url = new URL(("yes".equals(aliases.getProperty(alias + ".ssl")) ? "https" : "http") + "://"
				+ aliases.getProperty(alias + ".host") + ":" + aliases.getProperty(alias + ".port") + "/invoke/"
				+ service.replace(':', '/'));
		IData answer;
		int status;
		try {
			HttpURLConnection http = (HttpURLConnection) url.openConnection();
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", "text/xml");
			try (OutputStream out = http.getOutputStream()) {
				new IDataXMLCoder().encode(out, request.getIData());
			}
			status = http.getResponseCode();
			try (InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream()) {
				answer = new IDataXMLCoder().decode(in);
			}
		} catch (IOException e) {
			throw new com.wm.app.b2b.client.ServiceException(e.getClass().getName(), e.getMessage());
		}
		IDataMap result = new IDataMap(answer);
		if (status == 401 || status == 403)
			throw new com.wm.app.b2b.client.AccessException(result.getAsString("$error"));
		if (status != 200)
			throw new com.wm.app.b2b.client.ServiceException(result.getAsString("$errorType"),
					result.getAsString("$error"));
		IDataUtil.merge(answer, pipeline);
	}

	public static void putPackageFile(IData pipeline) throws IOException {
		IDataMap map = new IDataMap(pipeline);
		File dir = new File(Server.root, map.getAsString("outdir"));
		dir.mkdirs();
		Files.write(new File(dir, new File(map.getAsString("outfile")).getName()).toPath(),
				(byte[]) map.get("$filedata"));
		map.put("$result", "OK");
	}

	/** Unzips pkgin/<packageFile> into packages/<name before '_'>, loads it and runs its startup. */
	public static void installPackage(IData pipeline) throws IOException {
		IDataMap map = new IDataMap(pipeline);
		String file = new File(map.getAsString("packageFile")).getName();
		String name = file.replaceAll("(_.*)?\\.zip$", "");
		File dir = new File(Server.root, "packages/" + name);
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(Server.root, "pkgin/" + file)))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				File target = new File(dir, entry.getName());
				if (!target.getCanonicalPath().startsWith(dir.getCanonicalPath()))
					throw new IOException("Entry outside the package: " + entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(target)) {
					zip.transferTo(out);
				}
			}
		}
		Server.runStartupServices(Server.loadPackage(dir));
		map.put("message", "Package " + name + " installed and activated");
	}

	/**
	 * Only a manifest.v3 is written here, while the server's package creation also builds the
	 * package's folder skeleton.
	 */
	public static void packageCreate(IData pipeline) throws IOException {
		String name = new IDataMap(pipeline).getAsString("package");
		File dir = new File(Server.root, "packages/" + name);
		dir.mkdirs();
		Files.writeString(new File(dir, "manifest.v3").toPath(), "version=1.0\nbuild=1\n");
	}

	/**
	 * Unlike the server's activation, this stub loads an unknown package and sets it enabled
	 * without running its startup services.
	 */
	public static void packageActivate(IData pipeline) throws IOException {
		String name = new IDataMap(pipeline).getAsString("package");
		if (PackageManager.getPackage(name) == null)
			Server.loadPackage(new File(Server.root, "packages/" + name));
		PackageManager.getPackage(name).enabled = true;
	}
}
