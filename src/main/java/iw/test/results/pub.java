/*
 * Turns the shared results registry, nested raw maps held in iw.test.assertion.pub.results, into
 * IData documents for the pipeline. get reads optional suite and case filters and calls
 * buildResults, which walks suites, then cases, then assertions, copying selected values and
 * counting cases at suite and overall level. matchesCase applies the case filter by the name part
 * before '::'. clear merges the document returned by snapshot into the caller's pipeline.
 */
package iw.test.results;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Test suite and test case results services.
 */
public final class pub {

    /*
     * Services.
     */

    /**
     * Clear test suite and test case results.
     * 
     * @param pipeline Input pipeline.
     */
    public static final void clear(IData pipeline) {

        IData results = iw.test.assertion.pub.snapshot();
        // The snapshot document is merged into the caller's pipeline, so whatever keys snapshot
        // returns become this service's output.
        IDataUtil.merge(results, pipeline);
    }

    /**
     * Get test suite and test case results.
     * 
     * @param pipeline Input pipeline.
     */
    public static final void get(IData pipeline) {

        /*
         * Setup.
         */

        IDataMap pipe = new IDataMap(pipeline);

        /*
         * Logic.
         */

        // Extract test suite and test case names from input pipeline.
        String testSuiteName = pipe.getAsNonEmptyString("test-suite-name");
        // test-suite-name is used as a regular expression, while test-case-names are compared
        // exactly against the case-name prefix before '::'. Either may be absent, which means no
        // filtering on that level.
        String[] testCaseNames = pipe.getAsStringArray("test-case-names");

        // Build and put results document in pipeline.
        IData results = buildResults(testSuiteName, testCaseNames);
        // results is either the overall summary with a testSuites array or, when the suite pattern
        // selects exactly one suite, that suite's own document.
        pipe.put("results", results);
    }

    /*
     * Implementation.
     */

    /**
     * Builds the results document from the results registry.
     * 
     * @param testSuiteName Pattern the test suite names must match, or null for all.
     * @param testCaseNames Test case names to include, or null for all.
     * @return The results document.
     */
    private static IData buildResults(String testSuiteName, String[] testCaseNames) {
        // Gets the overall summary at the end, unless a single selected suite replaces it.
        IDataMap result = new IDataMap();

        // Summary counters.
        int testCases = 0;
        int testsPassed = 0;
        int testsFailed = 0;
        int testsSkipped = 0;
        // Summed from each case's time value as ints, in whatever unit the registry stores.
        int testTime = 0;

        // First copy test suites and cases from results registry.
        IData[] testSuites = new IData[] {};
        // Layout read below: testSuites maps suite name to a map with result, timestamp and
        // testCases. Each case map holds skipped, result, time, pipeline, pipelineXml and
        // assertions, and assertions maps names to maps with a result.
        HashMap testRegistry = iw.test.assertion.pub.results;
        if (testRegistry != null) {
            HashMap registrySuites = (HashMap) testRegistry.get("testSuites");
            if (registrySuites != null) {
                List testSuiteList = new ArrayList();
                // Suites come out in HashMap iteration order, which is unspecified, so callers
                // that need a fixed order must sort.
                for (Iterator suiteIterator = registrySuites.keySet().iterator(); suiteIterator
                                .hasNext();) {

                    // Next test suite.
                    String key = (String) suiteIterator.next();
                    // String.matches needs the whole key to match, so the pattern Order selects a
                    // suite named Order but not OrderSuite, while Order.* selects both.
                    if (testSuiteName == null || testSuiteName != null
                                    && key.matches(testSuiteName)) {

                        // Store a reference to this suite.
                        Map suite = (Map) registrySuites.get(key);
                        // Every selected suite needs a testCases map, because the case loop below
                        // reads its keys.
                        Map testCasesMap = (Map) suite.get("testCases");

                        // Iterate through test cases.
                        List testCaseList = new ArrayList();

                        // Copy over a few summary values of the suite.
                        IDataMap resultSuite = new IDataMap();
                        resultSuite.put("name", key);
                        resultSuite.put("result", suite.get("result"));
                        resultSuite.put("timestamp", suite.get("timestamp"));

                        // Suite counters.
                        int testSuiteCases = 0;
                        int testSuitesPassed = 0;
                        int testSuitesFailed = 0;
                        int testSuitesSkipped = 0;
                        int testSuiteTime = 0;

                        for (Iterator caseIterator = testCasesMap.keySet().iterator(); caseIterator
                                        .hasNext();) {

                            // Next test case.
                            String caseName = (String) caseIterator.next();
                            // Case filtering goes through matchesCase, so a requested name selects
                            // every registry case that shares its prefix before '::'.
                            if (testCaseNames == null || testCaseNames != null
                                            && matchesCase(caseName, testCaseNames)) {

                                // Store a reference to this test case.
                                HashMap map = (HashMap) testCasesMap.get(caseName);
                                // Used only in the non-skipped branch, so a skipped case may lack
                                // an assertions map.
                                HashMap assertions = (HashMap) map.get("assertions");

                                // Copy over a few summary values.
                                IDataMap resultCase = new IDataMap();
                                resultCase.put("name", caseName);

                                // Check if test skipped.
                                Boolean skipped = (Boolean) map.get("skipped");
                                // A missing skipped flag means not skipped. A skipped case gets
                                // only a name, with no result, time or assertions, and counts
                                // toward total and skipped but not toward passed or failed.
                                if (skipped != null && skipped.booleanValue()) {
                                    testsSkipped++;
                                    testSuitesSkipped++;
                                } else {
                                    resultCase.put("result", map.get("result"));

                                    // Get timer value, if present.
                                    int testCaseTime = 0;
                                    // time is optional and defaults to 0. When it is present it
                                    // must be an Integer for the cast to succeed.
                                    if (map.containsKey("time")) {
                                        testCaseTime = ((Integer) map.get("time")).intValue();
                                    }
                                    testSuiteTime += testCaseTime;
                                    testTime += testCaseTime;
                                    resultCase.put("time", new Integer(testCaseTime));
                                    resultCase.put("pipeline", map.get("pipeline"));
                                    resultCase.put("pipelineXml", map.get("pipelineXml"));
                                    // A non-skipped case must carry a Boolean result, since it is
                                    // unboxed here to choose between the passed and failed
                                    // counters.
                                    if (((Boolean) map.get("result")).booleanValue()) {
                                        testSuitesPassed++;
                                        testsPassed++;
                                    } else {
                                        testSuitesFailed++;
                                        testsFailed++;
                                    }

                                    // Iterate through assertions.
                                    IData[] assertionArray = new IData[assertions.size()];
                                    // Sized from the assertion count, so after the loop pos equals
                                    // assertions.size() and every slot holds a document.
                                    resultCase.put("assertions", assertionArray);
                                    int pos = 0;
                                    for (Iterator j = assertions.keySet().iterator(); j.hasNext();) {

                                        // Next assertion.
                                        String assertionName = (String) j.next();

                                        // Store a reference to
                                        // this assertion.
                                        HashMap assertion =
                                                        (HashMap) assertions.get(assertionName);

                                        // Copy over results for
                                        // this assertion.
                                        IData assertionData = IDataFactory.create();
                                        assertionArray[pos] = assertionData;
                                        IDataCursor acursor = assertionData.getCursor();
                                        IDataUtil.put(acursor, "name", assertionName);
                                        // Only the assertion's name and result are copied, and any
                                        // other keys in the assertion map are dropped.
                                        IDataUtil.put(acursor, "result", assertion.get("result"));
                                        pos++;
                                    }
                                }

                                // Add this test case to list of all test
                                // cases
                                // in this suite.
                                testCaseList.add(resultCase.getIData());
                                // Counted for skipped and run cases alike, so total equals skipped
                                // plus passed plus failed. For example, 5 cases with 1 skipped, 3
                                // passed and 1 failed give total 5.
                                testSuiteCases++;
                                testCases++;
                            }
                        }

                        // Store the test cases in this suite.
                        IData[] resultCaseArray =
                                        (IData[]) testCaseList.toArray(new IData[testCaseList
                                                        .size()]);

                        // Add other summary values.
                        resultSuite.put("total", new Integer(testSuiteCases));
                        resultSuite.put("skipped", new Integer(testSuitesSkipped));
                        resultSuite.put("passed", new Integer(testSuitesPassed));
                        resultSuite.put("failed", new Integer(testSuitesFailed));
                        resultSuite.put("time", new Integer(testSuiteTime));

                        // Store the test cases.
                        resultSuite.put("testCases", resultCaseArray);

                        // Add this suite to the list of all suites.
                        testSuiteList.add(resultSuite.getIData());
                    }
                }

                // Store the test suites.
                testSuites = (IData[]) testSuiteList.toArray(new IData[testSuiteList.size()]);
            }
        }

        // If a single test suite was requested then copy it over directly
        // (ie.
        // move the testSuites node up a level).
        if (testSuiteName != null && testSuites.length == 1) {
            // With a pattern that selects exactly one suite, the suite document becomes the
            // result, so the overall flag and the testSuites wrapper are absent. Zero or several
            // matches fall through to the summary form.
            result = new IDataMap(testSuites[0]);
        } else {

            // Add the summary values and the test suites list.
            result.put("result", new Boolean(testsFailed == 0));
            // The result flag set just above is true whenever no case failed, so a run with no
            // cases or only skipped cases reports true.
            result.put("total", new Integer(testCases));
            result.put("skipped", new Integer(testsSkipped));
            result.put("passed", new Integer(testsPassed));
            result.put("failed", new Integer(testsFailed));
            result.put("time", new Integer(testTime));
            // Stays an empty array, not null, when the registry or its testSuites map is absent or
            // no suite matched.
            result.put("testSuites", testSuites);
        }

        // Done.
        return result.getIData();
    }

    /**
     * Returns true if the part of the given test case name before the first
     * <code>::</code> equals one of the given test case names.
     * 
     * @param caseName Test case name.
     * @param testCaseNames Names to match against.
     * @return true if a name matches.
     */
    private static boolean matchesCase(String caseName, String[] testCaseNames) {
        boolean matches = false;
        for (String testCaseName : testCaseNames) {
            // Element 0 of the split is the whole name when it has no '::'. For example,
            // orderTest::case2 yields orderTest and matches a requested orderTest. A null case
            // name never matches.
            if (caseName != null && caseName.split("::")[0].equals(testCaseName)) {
                matches = true;
            }
        }

        return matches;
    }
}
