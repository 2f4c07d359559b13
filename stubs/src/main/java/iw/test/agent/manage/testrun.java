/*
 * Stand-in of the IwTestAgent package's kept test runs: list gives the ids of a service's runs,
 * get one run (service-run: id, input, output or error, stubs), remove deletes one.
 */
package iw.test.agent.manage;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class testrun {
	/** The kept runs by service, oldest first. */
	public static final Map<String, List<IData>> runs = new ConcurrentHashMap<>();

	public static List<IData> runsOf(String service) {
		return runs.computeIfAbsent(service, name -> new CopyOnWriteArrayList<>());
	}

	public static void list(IData pipeline) {
		IDataMap map = new IDataMap(pipeline);
		String name = map.getAsString("service-name");
		List<IData> ids = new ArrayList<>();
		for (IData run : runsOf(name)) {
			IDataMap id = new IDataMap();
			id.put("id", new IDataMap(run).get("id"));
			ids.add(id.getIData());
		}
		IDataMap service = new IDataMap();
		service.put("service-name", name);
		service.put("runs", ids.toArray(new IData[0]));
		map.put("services", new IData[] { service.getIData() });
	}

	public static void get(IData pipeline) {
		IDataMap map = new IDataMap(pipeline);
		String id = map.getAsString("service-run-id");
		for (IData run : runsOf(map.getAsString("service-name")))
			if (id != null && id.equals(new IDataMap(run).get("id"))) {
				map.put("service-run", run);
				return;
			}
		throw new ServiceException("No test run " + id + " of " + map.getAsString("service-name"));
	}

	public static void remove(IData pipeline) {
		IDataMap map = new IDataMap(pipeline);
		String id = map.getAsString("service-run-id");
		runsOf(map.getAsString("service-name")).removeIf(run -> new IDataMap(run).get("id").equals(id));
	}
}
