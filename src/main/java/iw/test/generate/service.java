/*
 * Turns recorded runs of an Integration Server service into test suites. It downloads runs from a
 * test agent through the iw.test.agent.manage.testrun services into numbered case folders of XML
 * files. It then builds a suite document from those folders and registers a flow service that
 * invokes iw.test.execution.pub:execute with that suite, or merges it into an existing one. Each
 * public entry point reads named inputs from the IData pipeline and writes $success and $message
 * back. The pipeline keys line up for chaining: download outputs test-suite-path and runs,
 * createTestSuiteData turns them into test-suite, and createTestSuiteService consumes test-suite.
 * getDefaults proposes the names to use.
 */
package iw.test.generate;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.FlowManager;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ServiceSetupException;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.WmPathInfo;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import iw.test.admin;
import iw.test.config;
import iw.test.logging;
import iw.test.util.pub;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.log4j.Level;

/**
 * Holds the entry points as static methods taking an IData pipeline. The messages bundle loaded
 * from iw.test.messages supplies every gnNN text, so each lookup throws MissingResourceException
 * if a key is absent from it.
 */
public final class service {
	// ---------------------------------------------------- Localization
	static ResourceBundle messages = ResourceBundle
			.getBundle("iw.test.messages");
	/**
	 * Used to join the relative file names stored in suite documents, so those paths use the
	 * separator of the server's platform.
	 */
	static final String fileSeparator = System.getProperty("file.separator");

	/**
	 * Builds a suite document from the folder at test-suite-path, keeping only the runs listed in
	 * runs, and puts it under test-suite. Any exception becomes $success false with the gn3 text,
	 * and the outcome is logged, at ERROR on failure.
	 */
	public static final void createTestSuiteData(IData pipeline) {
		IDataMap pipelineMap = new IDataMap(pipeline);
		// --- <<IS-START(create-test-suite)>> ---
		String serviceName = pipelineMap
				.getAsNonEmptyString("service-name");
		String testSuitePath = pipelineMap
				.getAsNonEmptyString("test-suite-path");
		IData[] runs = pipelineMap.getAsIDataArray("runs");
		
		// Start with empty, success and message fields
		String success = "true";
		String message = "";
		
		// Only feeds the status messages; the suite itself is named by buildTestSuite. With
		// service-name a.b:svc and no test-suite-name input, the default becomes a.b.svc.
		String testSuiteName = pipelineMap.getAsNonEmptyString("test-suite-name", serviceName == null ? null : serviceName.replace(":", "."));
			
    	try {
    		IData testSuite = buildTestSuite(serviceName, testSuitePath, runs);
    		pipelineMap.put("test-suite", testSuite);
    		message = String.format(messages.getString("gn4"), serviceName, testSuitePath, testSuiteName);			
    	} catch (Exception ex) {
    		success = "false";
    		message = String.format(messages.getString("gn3"), serviceName, testSuitePath, testSuiteName, ex.getMessage());
    	}
    	
    	pipelineMap.put("$success", success);
    	pipelineMap.put("$message", message);
    	Level level = Level.INFO;
   		if ("false".equals(success)) {
   			level = Level.ERROR;
   		}			
		logging.logMessage("iw.test.suite.generator", level, message);		
		// --- <<IS-END>> ---
	}
	/**
	 * Turns a suite document into a service named test-suite-service-name, or merges it into an
	 * existing one, as governed by mode, which defaults to abort-if-exists. Only ServiceException
	 * is caught here, so other exceptions pass to the caller.
	 */
	public static final void createTestSuiteService(IData pipeline) {
		IDataMap pipelineMap = new IDataMap(pipeline);
		// --- <<IS-START(create-test-suite-service)>> ---
		String targetPackage = pipelineMap.getAsNonEmptyString("target-package");
		String testSuiteServiceName = pipelineMap.getAsNonEmptyString("test-suite-service-name");
		String testSuitePath = pipelineMap.getAsNonEmptyString("test-suite-path");
		IData testSuite = pipelineMap.getAsIData("test-suite");
		String mode = pipelineMap.getAsNonEmptyString("mode", "abort-if-exists");
		
		// Start with empty, success and message fields
		String success = "true";
		String message = "";
		
		try {
			message = generateSuiteService(targetPackage, testSuiteServiceName, testSuite, testSuitePath, mode);
		} catch (ServiceException ex) {
			success = "false";
			message = ex.getMessage();
		}
		pipelineMap.put("$success", success);
		pipelineMap.put("$message", message);

		Level level = Level.INFO;
		if ("false".equals(success)) {
			level = Level.ERROR;
		} 
		logging.logMessage("iw.test.suite.generator", level, message);
		// --- <<IS-END>> ---
	}
	/**
	 * Downloads recorded runs of service-name from the agent given by $alias once the license
	 * check passes. canDownload and downloadRuns write $success and $message themselves, while
	 * this catch fills them for any exception with its class and message.
	 */
	public static final void download(IData pipeline) {
		IDataMap pipelineMap = new IDataMap(pipeline);
		// --- <<IS-START(download)>> ---
		// Get Inputs
		String alias = pipelineMap.getAsNonEmptyString("$alias");
		String serviceName = pipelineMap.getAsNonEmptyString("service-name");
		String targetPackage = pipelineMap.getAsNonEmptyString("target-package");
		String testSuiteServiceName = pipelineMap.getAsNonEmptyString("test-suite-service-name");
		String testCaseName = pipelineMap.getAsNonEmptyString("test-case-name");
		// Any value other than the exact string false keeps the runs on the agent after they are
		// downloaded.
		String doNotDelete = pipelineMap.getAsNonEmptyString("do-not-delete", "false");
		String mode = pipelineMap.getAsNonEmptyString("mode");
		
		try {			
			if (canDownload(pipeline)) {
				downloadRuns(serviceName, alias, targetPackage, mode, testSuiteServiceName, testCaseName, !"false".equals(doNotDelete), pipelineMap);
			}
		} catch (Exception e) {
			String message;
			if (alias == null) {
				message = String.format(messages.getString("gn1"), e.getClass().getName() + ": " + e.getMessage());
			} else { 
				message = String.format(messages.getString("gn2"), alias, e.getClass().getName() + ": " + e.getMessage());
			}
			logging.logMessage("iw.test.suite.generator", Level.ERROR, message);
			pipelineMap.put("$success", "false");
			pipelineMap.put("$message", message);			
		}
		// --- <<IS-END>> ---
	}
	/**
	 * Suggests inputs for generating a suite: the suite service name, its target package, the
	 * suite name and the merge mode, returned together as the defaults document.
	 */
	public static final void getDefaults(IData pipeline) {
		IDataMap pipelineMap = new IDataMap(pipeline);
		// --- <<IS-START(get-defaults)>> ---
		String serviceName = pipelineMap.getAsNonEmptyString("service-name");
		String packageName = pipelineMap.getAsNonEmptyString("package");
		
		if (serviceName == null) {
			pipelineMap.put("$success", "false");
			pipelineMap.put("$message", "'service-name' is a required input");
			return;
		}

		if (packageName == null) {
			pipelineMap.put("$success", "false");
			pipelineMap.put("$message", "'package' is a required input");
			return;
		}
		
		try {	
			Properties settings = config.getSettings();
			IDataMap defaults = new IDataMap();

			// Splits at the first dot, or at the colon when the name has no dot. For a.b:svc the
			// namespace is a and the tail .b:svc, giving a + infix + .b:svc + suffix; for a:svc it
			// gives a + infix + :svc + suffix.
			int index = serviceName.indexOf(".");
			if (index < 0) {
				index = serviceName.indexOf(":");
			} 
			if (index < 0) {
		    	throw new ServiceException("'" + serviceName + "' is not a valid service name");
			}

			String namespace = serviceName.substring(0, index);
			String serviceTail = serviceName.substring(index);
		
			String testSuiteServiceName = namespace + settings.getProperty("generate.test.suite.service.infix", "") + 
				serviceTail + settings.getProperty("generate.test.suite.service.suffix","");
			defaults.put("test-suite-service-name", testSuiteServiceName);

			// An already registered suite service keeps its own package; otherwise the given
			// package name gets the configured suffix appended.
			BaseService service;
			if ((service = Namespace.getService(NSName.create(testSuiteServiceName))) != null) {
				defaults.put("target-package", service.getPackageName());							
			}else {				
				defaults.put("target-package", packageName + settings.getProperty("generate.test.package.suffix"));											
			}
		
			defaults.put("test-suite-name", serviceName.replace(":", "."));
			defaults.put("mode", "merge");

			pipelineMap.put("defaults", defaults.getIData());
			pipelineMap.put("$success", "true");
			pipelineMap.put("$message", "Successfully returned default values for generating a test suite for service '" + serviceName + "'");
		} catch (ServiceException ex) {
			pipelineMap.put("$success", "false");
			pipelineMap.put("$message", ex.getMessage());
		}
		// --- <<IS-END>> ---
	}
    		
	// --- <<IS-START-SHARED>> ---
	private static boolean canDownload(IData pipeline) {
		IDataMap pipelineMap = new IDataMap(pipeline);
		boolean success = true;
    	String message = null;
    	iw.test.License l;
    	if (!(l = admin.getLicense()).isValid()) {
			message = String.format(messages.getString("gn5"));
			success = false;
		} else if (!l.isVersionOk()) {
			message = String.format(messages.getString("gn6"), l.getVersion());
			success = false;
    	} else if (l.isExpired() ){
    		message = String.format(messages.getString("gn7"));
    		success = false;
    	}	
    	
		if (!success) {
			pipelineMap.put("$success", "false");
			pipelineMap.put("$message", message);
			Level level = Level.WARN;
			logging.logMessage("iw.test.suite.generator", level, message);			
		}		
		return success;

	}
	
	/**
	 * Validates the inputs, then acts on whether the suite service exists and on mode. It
	 * registers a new flow service, re-registers it on overwrite, or merges test cases into the
	 * existing flow's stored suite. Returns the success text and raises every failure as
	 * ServiceException. With an existing service and any other mode value, nothing is changed and
	 * the returned text is empty.
	 */
	private static String generateSuiteService(String targetPackage,
			String testSuiteServiceName, IData testSuite, String testSuitePath,
			String mode) {
		String successMessage = "";
		if (testSuiteServiceName == null) {
			throw new ServiceException(messages.getString("gn9"));
		}

		BaseService service = Namespace.getService(NSName
				.create(testSuiteServiceName));
		// An existing service's own package wins over the requested one, so overwrite registers it
		// again in the package it already lives in.
		if (service != null) {
			String packageName = service.getPackageName();
			if (!packageName.equals(targetPackage)) {
				targetPackage = packageName;
			}
		}

		if (targetPackage == null) {
			throw new ServiceException(messages.getString("gn8"));
		}

		if (testSuite == null) {
			throw new ServiceException(messages.getString("gn10"));
		}

		if (testSuitePath == null) {
			throw new ServiceException(messages.getString("gn11"));
		}

		String msg = null;
		// validateName returns a description of the problem, or null when the name is acceptable.
		if ((msg = NSName.validateName(testSuiteServiceName)) != null) {
			throw new ServiceException(String.format(messages.getString("gn12"), msg));
		}
		
		IDataMap testSuiteMap = new IDataMap(testSuite);
		if (service == null) {
			logging.logMessage("iw.test.suite.generator",
					Level.INFO, String.format(messages.getString("gn13"), testSuiteServiceName));

			registerSuiteService(targetPackage, testSuiteServiceName,
					testSuite, testSuitePath);
			successMessage = String.format(messages.getString("gn14"), testSuiteServiceName);
		} else {
			// abort-if-exists, the default mode of createTestSuiteService, refuses to touch an
			// existing service.
			if ("abort-if-exists".equals(mode)) {
				throw new ServiceException(
						String.format(messages.getString("gn15"), testSuiteServiceName));
			} else if ("overwrite".equals(mode)) {
				logging.logMessage("iw.test.suite.generator",
						Level.INFO, String.format(messages.getString("gn16"), testSuiteServiceName));

				registerSuiteService(targetPackage, testSuiteServiceName,
						testSuite, testSuitePath);
				successMessage = String.format(messages.getString("gn17"), testSuiteServiceName);
			} else if ("merge".equals(mode) || "merge-overwrite".equals(mode)) {
				logging.logMessage("iw.test.suite.generator",
						Level.INFO, String.format(messages.getString("gn18"), testSuiteServiceName, mode));				
				
				// Merging only edits flow services. The map-set that passes test-suite to
				// iw.test.execution.pub:execute holds the stored suite, which mergeTestCases edits
				// in place before saveFlow persists the flow. A service of another kind is left as
				// it is but still reported with the gn19 text.
				if (service instanceof FlowSvcImpl) {
					FlowSvcImpl flowSvc = (FlowSvcImpl) service;
					FlowMapSet suiteInputSet = findSuiteInputSet(flowSvc, testSuiteMap.getAsNonEmptyString("name"));

					if (suiteInputSet != null) {
						IData suiteInput = (IData) suiteInputSet.getInput();
						mergeTestCases(suiteInput, testSuite,
								mode);
					} else {
						throw new ServiceException(String.format(messages.getString("gn252"), "iw.test.execution.pub:execute", testSuiteServiceName));
					}

					try {
						FlowManager.saveFlow(flowSvc);
					} catch (ServiceSetupException e) {
						throw new ServiceException(e);
					}
				}

				successMessage = String.format(messages.getString("gn19"), testSuiteServiceName);
			}
		}
		return successMessage;
	}
		
	/**
	 * Creates a flow service whose signature takes the optional inputs index, definition-only and
	 * remote-alias and returns a test-suite record of type iw.test.doc:testSuite. Its only step
	 * invokes iw.test.execution.pub:execute with the suite document and its base directory set as
	 * constants.
	 */
	private static void registerSuiteService(String targetPackage,
		String testSuiteServiceName, IData testSuite, String testSuitePath)
	{
		com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(targetPackage);
		if (pkg == null) {
			throw new ServiceException(String.format(messages.getString("gn20"), targetPackage));
		}

		// The interface (folder) is everything before the colon, so a.b:svc yields a.b. A name
		// without a colon is rejected with the same gn20 text used for a missing package.
		int idx = testSuiteServiceName.indexOf(":");
		if (idx < 0) {
			throw new ServiceException(String.format(messages.getString("gn20"), testSuiteServiceName));
		}
		String interfaceName = testSuiteServiceName.substring(0, idx);

		Interface anInterface = new Interface(NSName.create(interfaceName));
		// The folder node is added to the namespace only when the package store has no description
		// for it yet.
		if (!pkg.getStore().descriptionPathExists(anInterface.getNSName())) {
			Namespace.current().putNode(anInterface, pkg);
		}

		NSRecord input = new NSRecord(null, "in", 0);
		
		NSField index = new NSField(null, "index", 1, 0); 
		index.setComment("Specify a comma-separated list of indices if you want run a subset of the test cases");
		index.setOptional(true);		
		
		NSField definitionOnly = new NSField(null, "definition-only", 1, 0);
		definitionOnly.setComment("If set to 'true' then the test suite won't be executed but only the definition will be returned. Defaults to 'false'");
		definitionOnly.setStringOptions(new String[]{"true", "false"});
		definitionOnly.setOptional(true);
		
		NSField remoteAlias = new NSField(null, "remote-alias", 1, 0);
		remoteAlias.setComment("Set a valid remote alias in order to execute the test suite against another IS");
		remoteAlias.setOptional(true);
		
		input.addField(index);
		input.addField(definitionOnly);
		input.addField(remoteAlias);

		NSRecord output = new NSRecord(null,
				"out", 0);
		output.addField(new NSRecordRef(
				null,
				"test-suite",
				(NSRecord) (Object) Namespace.current().getNode(
						NSName.create("iw.test.doc:testSuite")),
				0));

		NSSignature signature = new NSSignature(input, output);

		FlowRoot root = new FlowRoot(new Values(new Object[][] {
			{ "type", "ROOT" }
		}));

		// The invoke is labelled with the suite name; findSuiteInputSet later locates it by the
		// invoked service name, not by this label.
		IDataMap suiteMap = new IDataMap(testSuite);
		Values invokeValues = new Values();
		invokeValues.put("type", "INVOKE");
		invokeValues.put("comment",
			"-- Call the frame work test suite execution service --");
		invokeValues.put("label",
			suiteMap.getAsNonEmptyString("name"));
		invokeValues.put("service",
			"iw.test.execution.pub:execute");
		FlowInvoke invoke = new FlowInvoke(invokeValues);
		
		root.addNode(invoke);

		FlowMap inputMap = new FlowMap(null);
		
		// The suite document is set as a constant for the invoke's test-suite input. On a merge,
		// this stored value is what findSuiteInputSet returns and mergeTestCases rewrites.
		FlowMapSet suiteSet = new FlowMapSet(null);
		suiteSet.setField(WmPathInfo.getPath("test-suite",
			4, 0,
			NSName.create("iw.test.doc:testSuite")));
		suiteSet.setInput(testSuite);
		suiteSet.setOverwrite(true);
		inputMap.addNode(suiteSet);
		
		// base-dir carries the suite folder; downloadRuns later expects base-dir back when it
		// calls the service with definition-only set to true.
		if (testSuitePath != null) {
			FlowMapSet baseSet = new FlowMapSet(null);
			baseSet.setField("base-dir", 1, 0);			
			baseSet.setInput(testSuitePath);
			baseSet.setOverwrite(true);
			inputMap.addNode(baseSet);
		}
		
		invoke.setInputMap(inputMap);

		try {
			ServerAPI.registerFlowService(targetPackage,
					NSName.create(testSuiteServiceName), root, signature);
		} catch (ServiceSetupException e) {
			throw new ServiceException(e);
		}
	}
	
	/**
	 * Merges by test case id. Original cases stay in order and new ids are appended; an id already
	 * present is replaced in place under merge-overwrite and otherwise kept, and each outcome is
	 * logged. For originals [1,2] and new [2,3], merge yields [1, old 2, 3] and merge-overwrite
	 * yields [1, new 2, 3]. The result goes into the original suite, which is the flow's stored
	 * constant, whose keys are then copied onto the new suite as well.
	 */
	private static void mergeTestCases(IData originalSuite, IData newSuite,
		String mode)
	{
		IDataMap orig = new IDataMap(originalSuite);
		IDataMap neww = new IDataMap(newSuite);
		String suiteName = orig.getAsNonEmptyString("name");
		ArrayList<IData> testCases = new ArrayList<IData>();		
		
		IData[] origCases = orig.getAsIDataArray("test-cases");
		IData[] newCases = neww.getAsIDataArray("test-cases");
		
		if (origCases != null) {
			for (IData origCase : origCases)
				testCases.add(origCase);
		}

		if (newCases != null) {
			for (IData newCase : newCases) {
				// A new case without an id never equals a stored id, so it is always appended.
				String newId = new IDataMap(newCase).getAsNonEmptyString("id");

				int pos = 0;
				boolean insert = false;
				// pos ends at the index of the first case with the same id; later cases with that
				// id are not looked at.
				for (IData testCase : testCases) {
					IDataMap caseMap = new IDataMap(testCase);
					String testCaseId = caseMap.getAsNonEmptyString("id");
					if (testCaseId != null && testCaseId.equals(newId)) {
						insert = true;
						break;
					}
					
					pos++;
				}

				if (!insert) {
					testCases.add(newCase);					
					logging.logMessage(
						"iw.test.suite.generator",
						Level.INFO,
						String.format(messages.getString("gn22"), newId, suiteName));
				} else if ("merge-overwrite".equals(mode)) {
					testCases.set(pos, newCase);
					logging.logMessage(
						"iw.test.suite.generator",
						Level.INFO,
						String.format(messages.getString("gn23"), newId, suiteName));
				} else {
			    	logging.logMessage("iw.test.suite.generator", Level.INFO,
					    String.format(messages.getString("gn24"), newId, suiteName));
				}
			}
		}
		
		IData[] mergedCases = new IData[testCases.size()];
		for (int i = 0; i < mergedCases.length; i++) {
			mergedCases[i] = testCases.get(i);
		}
		orig.put("test-cases", mergedCases);
		neww.putAll(orig);
	}
	
	/**
	 * Locates the invoke of iw.test.execution.pub:execute anywhere in the flow and returns its
	 * first input map-set whose field path contains test-suite. Returns null when there is no such
	 * invoke or set.
	 */
	private static FlowMapSet findSuiteInputSet(FlowSvcImpl flowSvc, String suiteName) {
	
		FlowMapSet suiteInputSet = null;		
		FlowRoot root = flowSvc.getFlowRoot();
		FlowElement executeFlowInvoke = findExecuteInvoke(root);
		if ((executeFlowInvoke != null) && (executeFlowInvoke instanceof FlowInvoke)) {
	        logging.logMessage("iw.test.suite.generator", Level.DEBUG, String.format(messages.getString("gn251"), "iw.test.execution.pub:execute", suiteName));
			
			// Find the map-set with the inputs for the suite
			FlowInvoke executeInvoke = (FlowInvoke)executeFlowInvoke;
            FlowMapSet[] mapSets = executeInvoke.getInputMap().getSetMaps();
            for (FlowMapSet curSet : mapSets) {
            	// The match is a substring test on the field path, so the first set whose path
            	// mentions test-suite is taken.
            	if (curSet.getField().contains("test-suite")) {
            		suiteInputSet = curSet;
            		break;
            	}
            }
            
            logging.logMessage("iw.test.suite.generator", Level.DEBUG, String.format(messages.getString("gn25"), flowSvc.getNSName(), suiteName));
            
		} else {
			logging.logMessage("iw.test.suite.generator",	Level.WARN, String.format(messages.getString("gn252"), "iw.test.execution.pub:execute", suiteName));
		}
		
		return suiteInputSet;
    }
	
	/**
	 * Depth-first search returning the first invoke of iw.test.execution.pub:execute. Invokes of
	 * other services are skipped without looking inside them. Every other element is searched
	 * recursively before its later siblings, so an execute invoke nested in a sequence is still
	 * found.
	 */
	public static FlowElement findExecuteInvoke(FlowElement element) {
		if (element == null) {
			return null;
		}
		for (FlowElement elem : element.getNodes()) {
			if (elem instanceof FlowInvoke) {
				FlowInvoke invoke = (FlowInvoke)elem;
				String fullName = invoke.getService().getFullName();
				if ("iw.test.execution.pub:execute".equals(fullName)) {
					return elem;
				}
			} else {
				//it's something else.. search its nodes, then go on with its siblings
				FlowElement found = findExecuteInvoke(elem);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Checks the inputs, then makes one test case per subfolder of testSuitePath accepted by
	 * ServiceIdFilter for the given runs. It sorts the cases with TestCaseComparator and returns a
	 * document holding the suite name (a.b.svc for a.b:svc) and the cases.
	 */
	private static IData buildTestSuite(String serviceName, String testSuitePath, IData[] runs) {
		if (serviceName == null) {
			throw new ServiceException(messages.getString("gn29"));
		}

		if (testSuitePath == null) {
			throw new ServiceException(messages.getString("gn30"));
		}

		if (runs == null || runs.length == 0) {
			throw new ServiceException(messages.getString("gn31") );
		}

		IDataMap suite = new IDataMap();
		File base;
		// The suite folder must already exist; nothing here creates it.
		if (!(base = new File(testSuitePath)).exists()) {
			throw new ServiceException(messages.getString("gn32"));
		}
        
        logging.logMessage("iw.test.suite.generator", Level.DEBUG, 
        		String.format(messages.getString("gn33"), testSuitePath));

        suite.put("name", serviceName.replace(":", "."));

		File[] testCaseDirs;
		// listFiles returns null when the path is not a readable directory. The suite is then
		// returned without a test-cases entry, and only a warning is logged.
		if ((testCaseDirs = base.listFiles(new ServiceIdFilter(runs))) != null) {
			IData[] testCases = new IData[testCaseDirs.length];
			int i = 0;
			for (File testCaseDir : testCaseDirs) {
				IData testCase = readTestCase(testCaseDir, serviceName);
				logging.logMessage("iw.test.suite.generator", Level.DEBUG, 
		        		String.format(messages.getString("gn36"), testCaseDir.getName()));
				testCases[i++] = testCase;
			}
			Arrays.sort(testCases, new TestCaseComparator());
			suite.put("test-cases", testCases);
		} else {
			logging.logMessage("iw.test.suite.generator", Level.WARN, 
					String.format(messages.getString("gn361"), testSuitePath));
		}
		logging.logMessage("iw.test.suite.generator", Level.INFO, 
    			String.format(messages.getString("gn37"), base.getName()));

		return suite.getIData();
	}
	
	/**
	 * Describes one case folder: id and name from meta.xml, the tested service, and input,
	 * expected and stub references given as paths relative to the suite folder, e.g.
	 * 00003/test-input.xml. SneakyThrows lets the IOException of readMeta pass without a throws
	 * clause.
	 */
	@SneakyThrows
	private static IData readTestCase(File testCaseDir, String serviceName) {
		// id, name, input, stubs, expected

		IDataMap testCase = new IDataMap();

		IData metaData = readMeta(testCaseDir);
		IDataMap meta = new IDataMap(metaData);
		testCase.put("id", meta.getAsString("id"));
		testCase.put("name", meta.getAsString("name"));

		testCase.put("service", serviceName);
		IDataMap inputData = new IDataMap();
		IDataMap expectedData = new IDataMap();

		File[] testFiles = null;
		// test-output.xml and test-error.xml both set the expected file-name, so when both are
		// present the one listed later by listFiles wins. A folder that cannot be listed aborts
		// with gn362.
		if ((testFiles = testCaseDir.listFiles(new TestInputFileFilter())) != null) {
			for (File aFile: testFiles) {
				if(aFile.getName().equals("test-input.xml")) {
					inputData.put("file-name", testCaseDir.getName() + fileSeparator + aFile.getName());
				}
				if(aFile.getName().equals("test-output.xml")) {
					expectedData.put("file-name", testCaseDir.getName() + fileSeparator + aFile.getName());
				}
				if(aFile.getName().equals("test-error.xml")) {
					expectedData.put("file-name", testCaseDir.getName() + fileSeparator + aFile.getName());
				}
			}
			testCase.put("input", inputData);
		} else {
			throw new ServiceException(String.format(messages.getString("gn362"), testCaseDir));
		}

		File[] stubDirs;
		// Each stub folder yields one entry in stubs; a folder without run subfolders gives an
		// empty document.
		if ((stubDirs = testCaseDir.listFiles(new StubDirFilter())) != null && stubDirs.length > 0) {
					
			IData[] stubs = new IData[stubDirs.length];
			int i = 0;
			File[] actualRunDir = null;
			for (File stubDir : stubDirs) {
				IDataMap stubMap = new IDataMap();
				if ((actualRunDir = stubDir.listFiles(new RunDirFilter())) != null && actualRunDir.length != 0) {
					if (actualRunDir.length < 0) { //Take the first and only stub run
						stubMap.put("service-to-stub", toServiceName(stubDir.getName()));
						File[] stubInstance = actualRunDir[0].listFiles(new StubInstanceFilter());
						for (File testStubFile : stubInstance) {
							if(testStubFile.getName().equals("test-output.xml")){
								IDataMap pipeline = new IDataMap();
								pipeline.put("file-name", testCaseDir.getName() + fileSeparator + stubDir.getName() + fileSeparator + actualRunDir[0].getName() + fileSeparator + "test-output.xml");
								stubMap.put("pipeline", pipeline.getIData());
							}
							
							if(testStubFile.getName().equals("test-error.xml")){
								IDataMap exceptionToThrow = new IDataMap();
								exceptionToThrow.put("file-name", testCaseDir.getName() + fileSeparator + stubDir.getName() + fileSeparator + actualRunDir[0].getName() + fileSeparator +"test-error.xml");
								stubMap.put("exception", exceptionToThrow.getIData());
							}	
						}
					} else {  // Use dynamic stub mode
						// Dynamic stubs point at the whole stub folder relative to the suite
						// folder, e.g. 00003/stub-a.b.svc, with the stubbed service name recovered
						// by toServiceName.
						stubMap.put("service-to-stub", toServiceName(stubDir.getName()));
						IDataMap dynamicRef = new IDataMap();
						dynamicRef.put("stub-base-dir", stubDir.getParentFile().getName() + fileSeparator + stubDir.getName());
						stubMap.put("dynamic", dynamicRef.getIData());
					}
				}
				stubs[i++] = stubMap.getIData();
			}
			testCase.put("stubs", stubs);
		}
	
		testCase.put("expected", expectedData.getIData());
		return testCase.getIData();
	}

	/**
	 * Reads meta.xml from the folder with the IData XML coder, returning null when the file does
	 * not exist.
	 */
	static IData readMeta(File dir) throws IOException {
		IData meta = null;
		File metaFile;
		if ((metaFile = new File(dir, "meta.xml")).exists()) {
			IDataXMLCoder coder = new IDataXMLCoder();
			
			meta = coder.readFromFile(metaFile);
		}
		return meta;
	}
	
	/**
	 * Fetches the list of recorded runs for serviceName from the agent and works out the suite
	 * folder, from the existing suite service or a new package folder. It writes each new run into
	 * the next numbered case folder and optionally removes it from the agent. Downloaded and
	 * skipped counts, the suite path and the downloaded runs are put into output.
	 */
	private static void downloadRuns(String serviceName, String alias, String targetPackage,
									 String mode, String testSuiteServiceName, String testCaseName, 
									 boolean doNotDelete, IDataMap output) 
	{		
		if (serviceName == null) {
			throw new ServiceException(messages.getString("gn38"));
		}

		if (testSuiteServiceName == null) {
			throw new ServiceException(messages.getString("gn39"));
		}

		String msg = null;
		if ((msg = NSName.validateName(testSuiteServiceName)) != null) {
			throw new ServiceException(String.format(messages.getString("gn40"), testSuiteServiceName, msg));
		}

		// Requires a colon before the last name part: a.b:svc matches, while a.b.svc and a:b:svc
		// do not.
		final String pattern = "(\\w+)(\\.\\w+)*(:\\w+)";
		if (!testSuiteServiceName.matches(pattern)) {
			throw new ServiceException(String.format(messages.getString("gn41"), testSuiteServiceName, pattern));
		}

		BaseService existingSuite = Namespace.getService(NSName.create(testSuiteServiceName));
		String testSuitePath = null;

		// For an existing suite, its own package is used, with a warning when it differs. Its
		// base-dir is obtained by invoking it with definition-only true and reading the pipeline
		// afterwards; without base-dir the download stops with gn60.
		if (existingSuite != null) {
			String packageName = existingSuite.getPackageName();
			if (!packageName.equals(targetPackage)) {
				if (packageName != null) {
					logging.logMessage("iw.test.suite.generator", Level.WARN, String.format(messages.getString("gn42"), serviceName, packageName, targetPackage, testSuiteServiceName));
				}
				targetPackage = packageName;
			}
			
			IDataMap parms = new IDataMap();
			parms.put("definition-only", "true");
			existingSuite.invoke(parms.getIData());
			if ((testSuitePath = parms.getAsNonEmptyString("base-dir")) == null) {
				throw new ServiceException(String.format(messages.getString("gn60"), testSuiteServiceName));
			}
		}

		if (targetPackage == null) {
			throw new ServiceException(messages.getString("gn43"));
		}
		IData request = IDataFactory.create();
		IDataCursor cursor = request.getCursor();
		cursor.insertAfter("service-name", serviceName);
		cursor.insertAfter("$alias", alias);
		cursor.destroy();

		// The results are read back from the same request document after the call.
		pub.invokeService("iw.test.agent.manage.testrun:list", request);

		IDataMap response = new IDataMap(request);
		int downloadedRuns = 0;
		int skippedRuns = 0;
		
		if ("false".equals(response.getAsNonEmptyString("$success"))) {
			throw new ServiceException(response.getAsNonEmptyString("$message"));
		} else {
			IData[] services;
			IData[] runs;
			// Runs are processed only when the agent returns exactly one service entry with a runs
			// list; otherwise nothing is downloaded and the zero counts produce the gn51 message.
			if ((services = response.getAsIDataArray("services")) != null &&
				services.length == 1 && 
				(runs = new IDataMap(services[0]).getAsIDataArray("runs")) != null)
			{
				List<IData> runParentMappings = new ArrayList<IData>();
				if (existingSuite == null) {
					logging.logMessage("iw.test.suite.generator", Level.DEBUG, "Not an existing service. Preparing package and test suite path");
					
					if (Namespace.current().getPackage(targetPackage) == null) {
						createPackage(targetPackage);
					} else {
						logging.logMessage("iw.test.suite.generator",	Level.INFO, String.format(messages.getString("gn56"), targetPackage));
					}
					
					File packageLoc;
	    			if (!(packageLoc = new File("packages" + fileSeparator + targetPackage + fileSeparator + config.getSettings().getProperty("generate.test.package.folder"))).exists()) {
	    				packageLoc.mkdir();
	    				logging.logMessage("iw.test.suite.generator", Level.INFO, String.format(messages.getString("gn57"), packageLoc.getPath()));
	    			}					
					
					
					// New suites live under packages/<package>/<configured folder>/<service name
					// with colon replaced by dot>, relative to the server's working directory. For
					// example, a.b:svc goes to packages/P/F/a.b.svc.
					testSuitePath = "packages" + fileSeparator + targetPackage + fileSeparator + config.getSettings().getProperty("generate.test.package.folder") + fileSeparator + testSuiteServiceName.replace(":", ".");

				}				
				output.put("test-suite-path", testSuitePath);
				logging.logMessage("iw.test.suite.generator", Level.DEBUG, 
						"Downloading using test-suite-path: " + testSuitePath);
						

				// overwrite deletes the whole suite folder first, so no ids are found afterwards
				// and numbering restarts at 00001.
				if ("overwrite".equals(mode)) {
					if (new File(testSuitePath).exists()) {
						deleteRecursively(new File(testSuitePath));
					}
					logging.logMessage("iw.test.suite.generator", Level.WARN, String.format(messages.getString("gn44"), testSuitePath));
				}
				
				// Ids already stored in meta.xml files let repeated downloads skip runs that are
				// already in the suite, and numbering continues after the highest existing folder.
				Set<String> existingIds = collectExistingIds(testSuitePath);
				logging.logMessage("iw.test.suite.generator", Level.DEBUG, String.format(messages.getString("gn61"), existingIds.size()));
				int index = maxRunIndex(testSuitePath);
			    String actualAlias = alias == null || alias.length() == 1 ? "(local)" : alias;
				for (IData run : runs) {
					IDataMap runMap = new IDataMap(run);
					String runId = runMap.getAsNonEmptyString("id");
					logging.logMessage("iw.test.suite.generator", Level.DEBUG, String.format(messages.getString("gn62"), runId, index));
					
					if ((runId == null) || 
						(existingIds.contains(runId))) {
					    logging.logMessage("iw.test.suite.generator",	Level.INFO, String.format(messages.getString("gn47"), runId, serviceName));					
					    skippedRuns ++;
					    continue;
					}
					
					// Folder names are the next index padded to five digits, so with 00001 to
					// 00007 present the next run goes to 00008. mkdirs returns false for a folder
					// that already exists, which also aborts the download.
					String testCaseDirName = String.format("%05d", ++index);
					String testCasePath = testSuitePath + fileSeparator + testCaseDirName;

					File testCaseDir;
					if (!(testCaseDir = new File(testCasePath)).mkdirs()) {
						throw new ServiceException(String.format(messages.getString("gn46"), testCaseDir.getPath()));
					}
					
					downloadRun(testCaseDir, serviceName, runId, alias, testCaseName);
					// A run is removed from the agent only after its files are written, so a
					// failed download leaves the run there.
					if (!doNotDelete) {
						IDataMap removeRequest = new IDataMap();
						removeRequest.put("service-name", serviceName);
						removeRequest.put("service-run-id", runId);
						removeRequest.put("$alias", alias);
						pub.invokeService("iw.test.agent.manage.testrun:remove", removeRequest.getIData());
						logging.logMessage(
							"iw.test.suite.generator",
							Level.INFO,
							String.format(messages.getString("gn45"), runId, actualAlias));					
				
					}
					downloadedRuns++;
					// Only runs actually written are returned under runs.
					runParentMappings.add(run);
				}
				
				output.put("runs", runParentMappings.toArray(new IData[runParentMappings.size()]));
			} 
		}
			
		logging.logMessage("iw.test.suite.generator",	Level.INFO, String.format(messages.getString("gn48"), downloadedRuns, serviceName, skippedRuns));
		
		output.put("downloaded", String.valueOf(downloadedRuns));
		output.put("skipped", String.valueOf(skippedRuns));
		String message = "";
		// Picks singular, plural or no-runs wording, and appends the skipped count on a new line
		// when runs were skipped.
		if (downloadedRuns == 1) {
		    message = String.format(messages.getString("gn49"), downloadedRuns, serviceName);
		} else if (downloadedRuns > 1){
		    message = String.format(messages.getString("gn50"), downloadedRuns, serviceName);
	    } else {
	    	message = String.format(messages.getString("gn51"), serviceName);
	    }
		
		if (skippedRuns > 0) {
			message += "\n" + String.format(messages.getString("gn52"), skippedRuns);
		}
		
		output.put("$success", "true");
		output.put("$message", message);
	}	

	/**
	 * Fetches one run from the agent and writes its input, output, error and meta.xml into runDir.
	 * It then creates a stub-<service> folder per stubbed service, with one numbered folder per
	 * recorded instance holding that instance's files.
	 */
	private static void downloadRun(File runDir, String serviceName, String runId, String alias, String testCaseName) {
		logging.logMessage("iw.test.suite.generator", Level.INFO, "Start downloading service run");
		IDataMap request = new IDataMap();
		request.put("$alias", alias);
		request.put("service-name", serviceName);
		request.put("service-run-id", runId);
		pub.invokeService("iw.test.agent.manage.testrun:get", request.getIData());
		IData response = request.getAsIData("service-run");
		writeRunFiles(response, runDir, runId, testCaseName);
		IDataMap actualRun = new IDataMap(response);
		IData[] stubs;
		if ((stubs = actualRun.getAsIDataArray("stubs")) != null) {
			for (IData stub : stubs) {
				IDataMap stubMap = new IDataMap(stub);
				String stubName = stubMap.getAsNonEmptyString(
					"service");
				// The colon becomes a dot, e.g. stub-a.b.svc for a.b:svc, which toServiceName
				// turns back.
				String stubDirName = "stub-" + stubName.replace(":", ".");
				File stubDir = new File(runDir, stubDirName);
				// Rejects a service name that would not give a single direct child folder of
				// runDir, such as one containing a file separator. mkdir also fails when the
				// folder already exists.
				if (!stubDirName.equals(stubDir.getName()) || !runDir.equals(stubDir.getParentFile())) {
					throw new ServiceException(String.format(messages.getString("gn54"), stubDir.getPath()));
				}
				if (!stubDir.mkdir()) {
					throw new ServiceException(String.format(messages.getString("gn54"), stubDir.getPath()));
				}
				
				IData[] instances = stubMap.getAsIDataArray("instances");
				int count = 0;
				for (IData instance: instances) {
					// Instances are numbered from 00001 in the order the agent returns them; no
					// run id is passed, so no meta.xml is written for them.
					String instanceName = String.format("%05d", ++count);
					File instanceDir;
					if (!(instanceDir = new File(stubDir, instanceName)).mkdir()) {
						throw new ServiceException(String.format(messages.getString("gn53"), instanceDir.getPath()));
					}
					writeRunFiles(instance, instanceDir, null, null);
				}
			}
		}
		logging.logMessage("iw.test.suite.generator", Level.INFO, 
				String.format(messages.getString("gn55"), runId, serviceName, alias));
	}
		
	/**
	 * Creates and then activates the package through the built-in server services; a failure of
	 * either call is reported as gn58 with the exception class and message.
	 */
	private static void createPackage(String packageName) {
		IDataMap parms = new IDataMap();
		parms.put("package", packageName);
		try {
			Service.doInvoke(NSName.create("wm.server.packages:packageCreate"), parms.getIData());
			Service.doInvoke(NSName.create("wm.server.packages:packageActivate"), parms.getIData());
		} catch (Exception e) {
	    	throw new ServiceException(String.format(
		    	messages.getString("gn58"),
		    	packageName, e.getClass().getName() + ":" + e.getMessage()));
		}
	}
	
	/**
	 * Deletes children before their folder, since File.delete only removes empty directories. It
	 * throws IOException, undeclared via SneakyThrows, on the first file it cannot delete.
	 */
	@SneakyThrows
	private static void deleteRecursively(File file) {
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				deleteRecursively(child);
			}
		}

		if (!file.delete()) {
			throw new IOException("Could not delete file: " + file.getName() + " Is it in use perhaps?");
		}
	}
	
	@SneakyThrows
	private static Set<String> collectExistingIds(String testSuitePath) {
		Set<String> result = new HashSet<String>();
		
		File[] testCaseDirs;
		if ((testCaseDirs = new File(testSuitePath).listFiles(new TestCaseDirFilter())) != null) {
			for (File testCaseDir: testCaseDirs) {
				File metaFile;
				if ((metaFile = new File(testCaseDir, "meta.xml")).exists()) {
					IDataXMLCoder coder = new IDataXMLCoder();
					String id;
					if ((id = new IDataMap(coder.readFromFile(metaFile)).getAsNonEmptyString("id")) != null) {
						result.add(id);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Reverses the stub folder naming: the text after the first dash up to the last dot becomes
	 * the namespace and the rest the service, so stub-a.b.svc gives a.b:svc. A name without a dot
	 * makes substring throw StringIndexOutOfBoundsException.
	 */
	private static String toServiceName(String fileSystemName) {
		int startIndex = fileSystemName.indexOf("-") + 1;
		int endIndex = fileSystemName.lastIndexOf(".");
		return fileSystemName.substring(startIndex, endIndex) 
				+ ":" + fileSystemName.substring(endIndex + 1);
	}
	
	/**
	 * Returns the largest number among the folder names accepted by NumericDirFilter, or 0 when
	 * there are none or the folder is missing, so a first download starts at 00001. Each accepted
	 * name must parse as an int, or NumberFormatException is raised.
	 */
	private static int maxRunIndex(String testSuitePath) {
		int max = 0;
		File testSuiteRoot = new File(testSuitePath);
		File[] testCaseDirs;
		if ((testCaseDirs = testSuiteRoot.listFiles(new NumericDirFilter())) != null) {
			for (File testCaseDir : testCaseDirs) {
				int index = Integer.parseInt(testCaseDir.getName());
				max = (index > max ? index : max);
			}
		}
		return max;
	}

	/**
	 * testFile(dir, "input") gives dir/test-input.xml, one of the names readTestCase looks for.
	 */
	private static File testFile(File dir, String root) {
		return new File(dir, "test-" + root + ".xml");
	}

	// Write the input, output and error (if any) to XML
	@SneakyThrows
	private static void writeRunFiles (IData serviceRun, File testCaseDir, String runId, String testCaseName) {
		// Each part is written only when present in the run. meta.xml is written only when a run
		// id is given, and a missing case name defaults to the folder name in brackets, e.g.
		// [00008].
		IDataMap runMap = new IDataMap(serviceRun);
		IData data;
		IDataXMLCoder coder = new IDataXMLCoder();
		if ((data = runMap.getAsIData("input")) != null) {
			File f = testFile(testCaseDir, "input");
			coder.writeToFile(f, data);
			logging.logMessage("iw.test.suite.generator", Level.DEBUG, String.format(messages.getString("gn59"), f.getPath()));
		}
		
		if ((data = runMap.getAsIData("output")) != null) {
			File f = testFile(testCaseDir, "output");
			coder.writeToFile(f, data);
			logging.logMessage("iw.test.suite.generator", Level.DEBUG, String.format(messages.getString("gn59"), f.getPath()));
		}
		
		if ((data = runMap.getAsIData("error")) != null) {
			File f = testFile(testCaseDir, "error");
			coder.writeToFile(f, data);
			logging.logMessage("iw.test.suite.generator", Level.DEBUG, String.format(messages.getString("gn59"), f.getPath()));
		}
		
		// Write the meta-data
		if (runId != null) {
			IDataMap meta = new IDataMap();
			meta.put("id", runId);
			if (testCaseName == null) {
				testCaseName = "[" + testCaseDir.getName() + "]";
			}
			meta.put("name", testCaseName);
			File f = new File(testCaseDir, "meta.xml");			
			coder.writeToFile(f, meta.getIData());	
			logging.logMessage("iw.test.suite.generator", Level.DEBUG, String.format(messages.getString("gn59"), f.getPath()));
		}
	}

		// --- <<IS-END-SHARED>> ---
}
