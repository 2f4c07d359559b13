/*
 * Stand-in of the integration server's start: loads the packages under packages/ of the root
 * (manifest.v3: version, build, startup.services, java.classes; document types as
 * ns/<folder>/<name>.xml), registers their Java services
 * as <class's package>.<class without a trailing _>:<method>, runs their startup services and
 * answers /invoke/<folder>/<service> on localhost.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class Server {
	static File root = new File(".");

	public static void main(String[] args) throws Exception {
		start(new File(args[0]), Integer.parseInt(args[1]));
	}

	public static void start(File serverRoot, int port) throws IOException {
		root = serverRoot;
		System.setProperty("watt.net.primaryListener", "HTTPListener@" + port);
		BuiltInServices.register();
		List<Package> loaded = new ArrayList<>();
		File[] dirs = new File(root, "packages").listFiles(File::isDirectory);
		if (dirs != null) {
			Arrays.sort(dirs);
			for (File dir : dirs)
				if (new File(dir, "manifest.v3").exists())
					loaded.add(loadPackage(dir));
		}
		for (Package pkg : loaded)
			runStartupServices(pkg);
		HttpInvoke.listen(port);
	}

	static Package loadPackage(File dir) throws IOException {
		Properties manifest = new Properties();
		try (InputStream in = new FileInputStream(new File(dir, "manifest.v3"))) {
			// This stub reads manifest.v3 as key=value Java properties, whereas the server's
			// manifest.v3 is an XML values document, so a real package's manifest is not read as
			// the server reads it.
			manifest.load(in);
		}
		Package pkg = new Package(dir.getName(), dir, manifest);
		Namespace.current().putPackage(pkg);
		for (String className : manifest.getProperty("java.classes", "").split("[,\\s]+")) {
			if (className.isEmpty())
				continue;
			try {
				register(Class.forName(className), pkg);
			} catch (ClassNotFoundException e) {
				throw new IOException("Class of package " + pkg.getName() + " not found: " + className, e);
			}
		}
		File[] folders = new File(dir, "ns").listFiles(File::isDirectory);
		for (File folder : folders == null ? new File[0] : folders)
			for (File file : folder.listFiles((d, n) -> n.endsWith(".xml"))) {
				String name = folder.getName() + ":" + file.getName().replaceAll("\\.xml$", "");
				Namespace.current().putNode(record(NSName.create(name), name,
						(IData[]) IDataUtil.get(new IDataXMLCoder().readFromFile(file).getCursor(), "fields"), 0), pkg);
			}
		return pkg;
	}

	/** A document type from its file: fields of a name and a type such as String, IData or IData[]. */
	static NSRecord record(NSName nsName, String name, IData[] fields, int dimensions) {
		NSRecord record = new NSRecord(nsName, name, dimensions);
		for (IData field : fields) {
			String fieldName = IDataUtil.getString(field.getCursor(), "name");
			String type = IDataUtil.getString(field.getCursor(), "type");
			int dims = type.replaceAll("[^\\[]", "").length();
			record.addField(type.startsWith("IData")
					? record(null, fieldName, (IData[]) IDataUtil.get(field.getCursor(), "fields"), dims)
					: new NSField(null, fieldName, 1, dims));
		}
		return record;
	}

	static void register(Class<?> type, Package pkg) {
		String folder = type.getName().replaceAll("_$", "");
		// Here every public static void method whose only parameter is an IData becomes a service,
		// with no node description, whereas the server registers Java services from the nodes
		// declared in the package's ns folder.
		for (Method method : type.getMethods())
			if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == void.class
					&& Arrays.equals(method.getParameterTypes(), new Class<?>[] { IData.class }))
				Namespace.current().putNode(
						new JavaService(NSName.create(folder + ":" + method.getName()), pkg, method), pkg);
	}

	static void runStartupServices(Package pkg) {
		for (String name : pkg.manifest.getProperty("startup.services", "").split("[,\\s]+")) {
			if (name.isEmpty())
				continue;
			try {
				Service.doInvoke(NSName.create(name), IDataFactory.create());
			} catch (Exception e) {
				System.err.println("Startup service " + name + " failed: " + e);
			}
		}
	}
}
