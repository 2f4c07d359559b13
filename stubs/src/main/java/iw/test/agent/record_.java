/*
 * Stand-in of the IwTestAgent package's recorder. While started and on, each run of an enabled
 * service on this server is kept as a test run (id, input, output or error); runs of enabled
 * services made inside it are kept as its stubs (service, instances of input, output or error).
 */
package iw.test.agent;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import iw.test.agent.manage.testrun;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class record_ {
	private static final Set<String> enabled = ConcurrentHashMap.newKeySet();
	private static volatile boolean started, on;
	/** The stub instances of the run being kept on this thread, by service. */
	private static final ThreadLocal<Map<String, List<IData>>> stubs = new ThreadLocal<>();

	static {
		InvokeManager.getDefault().registerProcessor(record_::watch);
	}

	public static void enable(IData pipeline) {
		enabled.add(new IDataMap(pipeline).getAsString("service-name"));
	}

	public static void disable(IData pipeline) {
		enabled.remove(new IDataMap(pipeline).getAsString("service-name"));
	}

	public static void on(IData pipeline) {
		on = true;
	}

	public static void off(IData pipeline) {
		on = false;
	}

	public static void startup(IData pipeline) {
		started = true;
	}

	public static void shutdown(IData pipeline) {
		started = false;
	}

	public static void status(IData pipeline) {
		IDataMap map = new IDataMap(pipeline);
		map.put("started", String.valueOf(started));
		map.put("on", String.valueOf(on));
	}

	/** The enabled services, each with the number of its kept runs. */
	public static void list(IData pipeline) {
		List<IData> services = new ArrayList<>();
		for (String name : new TreeSet<>(enabled)) {
			IDataMap service = new IDataMap();
			service.put("service-name", name);
			service.put("runs", String.valueOf(testrun.runsOf(name).size()));
			services.add(service.getIData());
		}
		new IDataMap(pipeline).put("services", services.toArray(new IData[0]));
	}

	public static void removeAll(IData pipeline) {
		testrun.runs.clear();
	}

	static IData watch(Iterator<InvokeChainProcessor> chain, BaseService baseService, IData pipeline) throws Exception {
		String service = baseService.getNSName().getFullName();
		if (!started || !on || !enabled.contains(service))
			return chain.next().process(chain, baseService, pipeline);
		Map<String, List<IData>> outer = stubs.get(), own = null;
		IDataMap kept = new IDataMap();
		if (outer == null) {
			kept.put("id", UUID.randomUUID().toString());
			stubs.set(own = new LinkedHashMap<>());
		}
		kept.put("input", IDataUtil.deepClone(pipeline));
		try {
			IData output = chain.next().process(chain, baseService, pipeline);
			kept.put("output", IDataUtil.deepClone(output));
			return output;
		} catch (Exception e) {
			IDataMap error = new IDataMap();
			error.put("$error", String.valueOf(e.getMessage()));
			error.put("$errorType", e.getClass().getName());
			kept.put("error", error.getIData());
			throw e;
		} finally {
			if (outer != null) {
				outer.computeIfAbsent(service, name -> new ArrayList<>()).add(kept.getIData());
			} else {
				List<IData> runStubs = new ArrayList<>();
				for (Map.Entry<String, List<IData>> entry : own.entrySet()) {
					IDataMap stub = new IDataMap();
					stub.put("service", entry.getKey());
					stub.put("instances", entry.getValue().toArray(new IData[0]));
					runStubs.add(stub.getIData());
				}
				stubs.remove();
				kept.put("stubs", runStubs.toArray(new IData[0]));
				testrun.runsOf(service).add(kept.getIData());
			}
		}
	}
}
