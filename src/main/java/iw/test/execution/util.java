/*
 * Test-suite services that work on webMethods IData pipelines. getTestCaseDir finds, for each test
 * case, the directory below base-dir whose single XML file carries the same id. invoke runs a
 * service with a throw-on-error flag set in its pipeline. getStubData reads stub input, output and
 * error documents from subdirectories and merges them into the pipeline. repairExpectedResults
 * rewrites an expected-results file from the actual pipeline, using a recursive walk that records
 * every slash-delimited string value under a path key such as "/a/b[0]/c[1][2]".
 */
package iw.test.execution;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSService;
import com.wm.util.coder.IDataXMLCoder;

import iw.test.logging;
import iw.test.util.idata;
import iw.test.util.pub;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Level;

public final class util {

	private static final ResourceBundle messages = ResourceBundle.getBundle("iw.test.messages");


	/**
	 * Gather test case information
	 * <br>
	 *
	 * <b>Note:</b><br>
	 * For each test case of the 'test-suite' variable, this service looks up the directory below 'base-dir' whose single definition file has the test case's id, and sets its name as 'dir' on the test case.
	 *
	 * @param inData Service input data.
	 * 
	 */
	public static final void getTestCaseDir(IData inData) {

		// pipeline
		IDataMap map = new IDataMap(inData);
		String baseDir = map.getAsNonEmptyString("base-dir");
		IData testSuite = map.getAsIData("test-suite");
		IDataMap iDataMap = new IDataMap(testSuite);

		// validate input
		if (testSuite == null) {
			// Both missing inputs only log at DEBUG and return, so the pipeline is left unchanged.
			logging.logMessage("iw.test.suite.executor", Level.DEBUG, "Cannot retrieve test case dirs: test-suite is null");
			return;
		} else if (baseDir == null) {
			logging.logMessage("iw.test.suite.executor", Level.DEBUG, "Cannot retrieve test case dirs: base-dir is null");
			return;
		}

		// Each test case is changed in place by findDirectoryById; a missing test-cases array
		// means nothing is done.
		IData[] testCases = iDataMap.getAsIDataArray("test-cases");
		if (testCases != null) {
			for (IData testCase : testCases) {
				findDirectoryById(testCase, baseDir);
			}
		}
		return;
	}


	/**
	 * Repair the expected results: write the actual pipeline, with its regular expressions escaped and the expected regular expressions put back, to the specified output file.
	 * @param inData Service input data.
	 */
	public static final void repairExpectedResults(IData inData) {

		IDataMap map = new IDataMap(inData);
		IData expected = map.getAsIData("expected");
		IData actual = map.getAsIData("actual");
		String baseDir = map.getAsNonEmptyString("base-dir");
		String fileName = map.getAsNonEmptyString("file-name");

		// repairResults catches every exception inside its body and only logs it, so repair
		// failures do not reach the caller.
		repairResults(expected, actual, baseDir, fileName);
	}


	public static final void invoke(IData inData) {

		IDataMap map = new IDataMap(inData);
		String service = map.getAsNonEmptyString("service");
		String async = map.getAsNonEmptyString("async");
		IData pipeline;

		// Create the pipeline if none was given
		if ((pipeline = map.getAsIData("pipeline")) == null) {
			pipeline = IDataFactory.create();
			// The new pipeline is stored back under "pipeline", so the caller can read the invoked
			// service's results there.
			map.put("pipeline", pipeline);
		}

		// Set 'Throw exception on error' flag and invoke service
		IDataMap pipe = new IDataMap(pipeline);
		// The flag is set in the invoked service's own pipeline. If invokeService throws, the
		// removal below is not reached and the flag stays in the pipeline.
		pipe.put("throwExceptionOnError", "true");
		// Asynchronous mode is chosen only when async is exactly "true"; any other value or a
		// missing one runs synchronously.
		pub.invokeService(service, pipeline, "true".equals(async));
		pipe.remove("throwExceptionOnError");
	}


	public static final void throwException(IData inData) {

		IDataMap map = new IDataMap(inData);
		String msg  = map.getAsString("message");
		// If "message" is absent, the exception is built with a null message.
		throw new ServiceException(msg);
	}


	/**
	 * Escape the regular expressions of the actual pipeline, put the expected regular expressions in it, and store it in the specified output file.
	 */	
	static private void repairResults(IData expected, IData actual, String baseDir, String fileName) {

		try {
			logging.logMessage("iw.test.suite.executor", Level.DEBUG, "[repair] Actual idata instanceof " + actual.getClass() + "; expected idata instanceof " + expected.getClass());

			// Collect regexp  paths
			IDataMap actualPaths = new IDataMap();
			collectRegexpPaths(actual, actualPaths);

			IDataMap expectedPaths = new IDataMap();
			// Expected paths are collected from the original expected document, before actual is
			// changed below.
			collectRegexpPaths(expected, expectedPaths);

			// Escape 'actual' regular expressions
			IDataCursor pathCursor = actualPaths.getIData().getCursor();
			while(pathCursor.next()) {
				// Put 'escaped' regular expression
				logging.logMessage("iw.test.suite.executor", Level.DEBUG, "[repair] escape actual regexp; path: " + pathCursor.getKey() + "; regexp: " + pathCursor.getValue());
				// A leading backslash marks the actual value as literal text rather than a
				// pattern. For example, "/abc/" is stored as "\/abc/".
				idata.putValueAt(actual, pathCursor.getKey(), "\\" + pathCursor.getValue());
			}

			// Put 'expected' regular expressions, except at paths holding an escaped 'actual' one
			pathCursor = expectedPaths.getIData().getCursor();
			while(pathCursor.next()) {
				// Put regular expression
				if(actualPaths.containsKey(pathCursor.getKey())) {
					logging.logMessage("iw.test.suite.executor", Level.DEBUG, "[repair] skipping path: " + pathCursor.getKey() + ": contains an escaped regexp");
					continue;
				}					
				logging.logMessage("iw.test.suite.executor", Level.DEBUG, "[repair] path: " + pathCursor.getKey() + "; regexp: " + pathCursor.getValue());
				// A pattern is restored over a literal actual value. For example, expected "/\d+/"
				// at "/id" replaces actual "42".
				idata.putValueAt(actual, pathCursor.getKey(), pathCursor.getValue());
			}

			// The file is written from the modified actual pipeline, not from expected.
			pub.writePipelineToFile(actual, baseDir, fileName, null, true);
			logging.logMessage("iw.test.suite.executor", Level.INFO, "'Repaired' expected output: " + baseDir + "/" + fileName);
		} catch (Exception e) {
			logging.logMessage("iw.test.suite.executor", Level.ERROR, "Could not repair expected results '" + baseDir + "/" + fileName + ": " + e.getClass() + ": " + e.getMessage());
			e.printStackTrace();
		}
	}


	/**
	 *  Return a IDataMap having a leaf index as key, and the leaf's expression as value.
	 */
	static public IDataMap getPathsWithRegexp2(IData pipeline) {
		// Walks the pipeline with pub.walkPipeline and a RegexpPathCollector, not with the
		// recursive collectRegexpPathsFrom used by repairResults.
		return pub.walkPipeline(pipeline, new RegexpPathCollector());
	}


	static private void collectRegexpPaths(IData inData, IDataMap paths) {
		// Paths start at "/", so a top-level key "x" is recorded as "/x".
		collectRegexpPathsFrom(inData, paths, "/");
	}

	static private void collectRegexpPathsFrom(IData inData, IDataMap paths, String path) {

		// Null documents, such as null entries in an IData[], are skipped.
		if(inData == null) {
			return;
		}

		IDataCursor inDataCursor = inData.getCursor();
		while(inDataCursor.next()) {
			logging.logMessage("iw.test.suite.executor", Level.TRACE, "[getPathsWithRegexp] path: " + path + inDataCursor.getKey());

			Object val;
			if((val = inDataCursor.getValue()) instanceof IData) {
				// A nested document extends the path with its key and a slash, e.g. "/a/".
				collectRegexpPathsFrom((IData) val, paths, path + inDataCursor.getKey() + "/");

			} else if(val instanceof IData[]) {
				IData[] list = (IData[]) val;
				for(int i=0; i<list.length ; i++) {
					// Each list element gets its index, e.g. "/a[2]/".
					collectRegexpPathsFrom(list[i], paths, path + inDataCursor.getKey() + "[" + i + "]/");
				}

			} else if(val instanceof String[][]) {
				String[][] m = (String[][]) val;
				for(int i=0; i<m.length; i++) {
					logging.logMessage("iw.test.suite.executor", Level.TRACE, "i: " + i + "; m.length: " + m.length);
					for(int j=0; j<m[i].length; j++) {
						logging.logMessage("iw.test.suite.executor", Level.TRACE, "j: " + j + "; m[" + i + "].length: " + m[i].length);
						// A value counts as a regexp when it starts and ends with "/" and is
						// longer than 2 characters, so "/" and "//" are skipped while "/a/" is
						// kept. A null cell throws NullPointerException, which repairResults
						// catches.
						if(m[i][j].startsWith("/") && m[i][j].endsWith("/") && m[i][j].length() > 2) {
							logging.logMessage("iw.test.suite.executor", Level.DEBUG, "Found regexp at: " + path + inDataCursor.getKey() + "[" + i + "][" + j + "]: " + m[i][j]);
							// The key holds both indexes, e.g. "/doc/table[1][0]".
							paths.put(path + inDataCursor.getKey() + "[" + i + "][" + j + "]", m[i][j]);
						}
					}
				}
			} else if(val instanceof String[]) {
				String[] m = (String[]) val;
				for(int i=0; i<m.length; i++) {
					if(m[i].startsWith("/") && m[i].endsWith("/") && m[i].length() > 2) {
						logging.logMessage("iw.test.suite.executor", Level.DEBUG, "Found regexp at: " + path + inDataCursor.getKey() + "[" + i + "]: " + m[i]);
						paths.put(path + inDataCursor.getKey() + "[" + i + "]", m[i]);
					}
				}
			} else if(val instanceof String) {
				String m = (String) val;
				if(m.startsWith("/") && m.endsWith("/") && m.length() > 2) {
					logging.logMessage("iw.test.suite.executor", Level.DEBUG, "Found regexp at: " + path + inDataCursor.getKey()  + ": " + m);
					// Values of types other than the five checked here are ignored.
					paths.put(path + inDataCursor.getKey(), m);
				}
			}
		}
	}


	static private void findDirectoryById(IData next, String baseDir) {

		// pipeline
		IDataMap map = new IDataMap(next);
		// A test case without an id is left without "dir".
		String id = map.getAsNonEmptyString("id");
		if(id == null) {
			return;
		}
		File base = new File(baseDir);
		if(!base.exists()) {
			return;
		}
		// listFiles returns null when baseDir is not a readable directory; that case and a missing
		// directory both return without setting "dir".
		File[] directories = base.listFiles(new DirectoryFilter());
		if(directories == null) {
			return;
		}

		for(File dir : directories) {
			File[] xmlFile = dir.listFiles(new XmlFileFilter());
			// Only directories holding exactly one file accepted by XmlFileFilter are considered.
			if(xmlFile == null || xmlFile.length != 1) {
				continue;
			}
			try {
				// Files that cannot be read are skipped through the ignored IOException, and the
				// search moves on.
				IData data = new IDataXMLCoder().readFromFile(xmlFile[0]);
				IDataMap fileMap = new IDataMap(data);
				if(id.equals(fileMap.getAsNonEmptyString("id"))) {
					// The first matching directory wins. Only its name, not its full path, is
					// stored.
					map.put("dir", dir.getName());
					return;
				}
			} catch(IOException ignoreMe) {
			}
		}
	}


	public static final void getStubData(IData inData) {

		// pipeline
		IDataMap map = new IDataMap(inData);
		String stubBaseDir = map.getAsNonEmptyString("stub-base-dir");
		String baseDir = map.getAsNonEmptyString("base-dir");
		String filesOnly = map.getAsNonEmptyString("files-only");

		// Without stub-base-dir, the pipeline is left unchanged.
		if(stubBaseDir == null) {
			return;
		}

		IData stubData = loadStubData(baseDir, stubBaseDir, "true".equals(filesOnly));
		// Adds "stub-files" and, unless files-only is "true", "stub-data" to the caller's
		// pipeline.
		IDataUtil.merge(stubData, inData);
	}


	static private IData loadStubData(String baseDir, String stubBaseDir, boolean filesOnly) {

		IDataMap out = new IDataMap();
		IData stubFiles = IDataFactory.create();
		IData stubData = IDataFactory.create();

		IDataCursor stubDataCursor = stubData.getCursor();

		// With filesOnly, stubData is still filled below but is never placed in the result.
		if(!filesOnly) {
			out.put("stub-data", stubData);
		}

		out.put("stub-files", stubFiles);
		if(stubBaseDir == null) {
			return out.getIData();
		}

		IDataCursor stubFilesCursor = stubFiles.getCursor();
		// stub-files always begins with the stub-base-dir entry, before the per-directory entries.
		stubFilesCursor.insertAfter("stub-base-dir", stubBaseDir);
		// With a null baseDir, java.io.File resolves stubBaseDir on its own, relative to the
		// working directory.
		File stubDir = new File(baseDir, stubBaseDir);
		if(!stubDir.exists()) {

			// Display better message, based on current stack:
			// - If currently debugging, display specific message
			// - If currently running without debugging, test user-defined package-name first

			String packageName;
			String packagePath;
			File packageFile;
			Vector stack;

			// A stack of one entry means this service is the top-level call, which the message
			// treats as a debug session.
			if((stack = InvokeState.getCurrentState().getCallStack()).size() == 1) {
				throw new ServiceException("Cannot read stub data from: '" + stubDir + "' does not exist: Are you running a debug session?");
			}

			NSService s = (NSService)InvokeState.getCurrentState().getCallStack().firstElement();
			// When called through util:invoke, the service two frames down is used to pick the
			// package instead.
			if(stack.size() > 2 && ((NSService)stack.get(1)).getNSName().toString().equals("iw.test.execution.util:invoke")) {
				s = (NSService)InvokeState.getCurrentState().getCallStack().get(2);
			}

			packageName = s == null ? Service.getPackageName() : s.getPackage().getName();
			packagePath = new StringBuilder("packages").append(File.separator).append(packageName).toString();
			// Both branches below throw; this check only chooses which message is reported.
			if(!(packageFile = new File(packagePath + File.separator + stubDir)).exists()) {
				throw new ServiceException("Cannot read stub data from disk: " + stubDir + " nor " + packageFile + " exists");
			}

			throw new ServiceException("Cannot read stub data from disk. Stub base directory '" + stubBaseDir + "' does not exist");
		}

		File[] directories = stubDir.listFiles(new DirectoryFilter());
		if(directories == null) {
			return out.getIData();
		}

		// Sort directories
		Arrays.sort(directories);
		// Because of the sort, directory entries are inserted in path order, and the cursor keeps
		// them in that order.
		for(File dir : directories) {
			IDataMap mapping = new IDataMap();
			IDataMap fileMapping = new IDataMap();
			for(String fName : dir.list()) {
				// Every file is read and its $document extracted, but only the three names below
				// are kept.
				IData document = new IDataMap(pub.getPipelineFromFile(dir.getPath(), fName)).getAsIData("$document");
				if("test-input.xml".equals(fName)) {
					// The stored path is relative to base-dir, e.g.
					// stubBaseDir/step1/test-input.xml joined with File.separator.
					mapping.put("input", stubBaseDir + File.separator + dir.getName() + File.separator + fName);
					fileMapping.put("input", document);
				} else if("test-output.xml".equals(fName)) {
					mapping.put("output", stubBaseDir + File.separator + dir.getName() + File.separator + fName);
					fileMapping.put("output", document);
				} else if("test-error.xml".equals(fName)) {
					mapping.put("error", stubBaseDir + File.separator + dir.getName() + File.separator + fName);
					fileMapping.put("error", document);
				}
			}
			// Both maps are keyed by directory name: stub-files holds file paths, and stub-data
			// holds the loaded documents under input, output and error.
			stubFilesCursor.insertAfter(dir.getName(), mapping.getIData());
			stubDataCursor.insertAfter(dir.getName(), fileMapping.getIData());
		}
		return out.getIData();
	}

}
