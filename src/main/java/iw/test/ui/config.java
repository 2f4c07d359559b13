/*
 * Serves agent configuration to the console. get calls iw.test.agent.config:get once for each
 * alias from alias.getAliases and tags each result with $success, $status and sometimes $message.
 * It fills in a host from the remote alias definition when the agent gave none and returns the
 * documents as agents. set passes the caller's pipeline straight to iw.test.agent.config:set.
 */
package iw.test.ui;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import iw.test.alias;
import iw.test.util.pub;

/**
 * Administration console configuration endpoint.
 */
public final class config {
    /*
     * Public services.
     */

    /**
     * Returns the configuration of all IwTestAgent aliases.
     * <ul>
     * <li>Retrieves the alias names of all test agents. The names will be
     * values of the <code>$alias</code> key in the output array.
     * <li>For each alias name, invokes the <code>iw.test.agent.config:get</code>
     * service to retrieve configuration information.
     * </ul> 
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

        // Fetch list of aliases in $alias values in agents array.
        String[] aliases = alias.getAliases();

        // Iterate through alias and get config information.
        IData[] agents = new IData[aliases.length];
        // Every alias gets an entry at the same index, whether or not its call succeeded, so
        // agents has exactly one document per alias.
        for (int i = 0; i < aliases.length; i++) {

            // Create pipeline with $alias for invoke.
            IDataMap input = new IDataMap();
            // This one document is the call input, is read back after the call for values such as
            // agent.version, and becomes the alias's entry in agents.
            input.put("$alias", aliases[i]);
            input.put("throwExceptionOnError", "true");

            // Invoke agent service for current alias.
            try {
                pub.invokeService("iw.test.agent.config:get", input.getIData());
                
                // If we get here then agent is installed.
                input.put("$success", "true");
                
                // If versions are different then IwTestAgent is the wrong version.
                String agentVersion = input.getAsNonEmptyString("agent.version");
                // The agent must report exactly the version string of the local IwTest package. A
                // missing agent.version reads as null, never equals it, and so yields
                // version-mismatch.
                com.wm.app.b2b.server.Package iwtest =
                        (com.wm.app.b2b.server.Package) Namespace.current().getPackage("IwTest");
                String runningVersion = iwtest.getVersion();
                if(!runningVersion.equals(agentVersion)) {
                    input.put("$status", "version-mismatch");
                } else {
                    input.put("$status", "version-ok");                    
                }

            } catch (ServiceException exception) {
                // Package not installed?
                String message = exception.getMessage(); 
                // A failure whose message mentions UnknownServiceException is reported as
                // agent-missing yet keeps $success true. Every other failure is a
                // communication-error with $success false and the exception text in $message.
                if(message.contains("UnknownServiceException")) {
                    input.put("$message", "IwTestAgent not installed");
                    input.put("$success", "true");
                    input.put("$status", "agent-missing");                    
                } else {
                    input.put("$status", "communication-error");
                    input.put("$message", exception.getMessage());
                    input.put("$success", "false");                    
                }
            }

            // If no host information was returned then add it from the alias.
            if (!input.containsKey("host"))
                input.put("host", aliasEndpoint(aliases[i]));

            // At this point host comes either from the agent call or from aliasEndpoint.
            agents[i] = input.getIData();
        }

        // Add results to output pipeline.
        pipe.put("agents", agents);
    }

    /**
     * Modifies IwTestAgent configuration settings.
     * <ul>
     * <li>Invokes the <code>iw.test.agent.config:set</code> service.
     * </ul> 
     * 
     * @param pipeline Input pipeline.
     */
    public static final void set(IData pipeline) {

        /*
         * Logic.
         */

        // Invoke config service on agent.
        pub.invokeService("iw.test.agent.config:set", pipeline);
    }

    /*
     * Implementation.
     */

    /**
     * Returns server, port and protocol of the given remote server alias.
     */
    private static IData aliasEndpoint(String alias) {
        IDataMap input = new IDataMap();
        IDataMap output = new IDataMap();
        input.put("alias", alias);
        try {
            // The alias lookup writes aliasValues back into the same input document, which is
            // where the next line reads it from.
            Service.doInvoke(NSName.create("wm.server.remote:getAliasValues"), input.getIData());
            IData aliasValues = input.getAsIData("aliasValues");
            IDataMap aliasMap = new IDataMap(aliasValues);
            output.put("server", aliasMap.get("host"));
            // port is stored as text, so a missing port becomes the string null through
            // String.valueOf.
            output.put("port", String.valueOf(aliasMap.get("port")));
            // An ssl value of no maps to http and any other value to https. Any exception in this
            // block is swallowed, so a missing ssl value returns server and port without a
            // protocol.
            output.put("protocol", aliasMap.getAsString("ssl").equals("no") ? "http" : "https");
        } catch (Exception exception) {
            // Ignored; the values collected so far are returned.
        }
        return output.getIData();
    }
}
