/*
 * Stand-in of the IwTestAgent package's settings: set keeps the settings given (the string values
 * whose key does not start with $), get answers them with agent.version, the agent package's version.
 */
package iw.test.agent;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.PackageManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.Properties;

public final class config {
	private static final Properties settings = new Properties();

	public static void get(IData pipeline) {
		IDataMap map = new IDataMap(pipeline);
		for (String key : settings.stringPropertyNames())
			map.put(key, settings.getProperty(key));
		map.put("agent.version", PackageManager.getPackage("IwTestAgent").getVersion());
		map.put("$success", "true");
	}

	public static void set(IData pipeline) {
		for (IDataCursor cursor = pipeline.getCursor(); cursor.next();)
			if (!cursor.getKey().startsWith("$") && cursor.getValue() instanceof String)
				settings.setProperty(cursor.getKey(), (String) cursor.getValue());
		IDataMap map = new IDataMap(pipeline);
		map.put("$success", "true");
		map.put("$message", "Settings kept");
	}
}
