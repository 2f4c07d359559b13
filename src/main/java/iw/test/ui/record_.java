/*
 * Forwards each recording command unchanged to the iw.test.agent.record service of the same name
 * through pub.invokeService. startup instead goes through doStart, which checks the license from
 * admin.getLicense and calls the agent's startup only if all checks pass. On failure the reason
 * from the message bundle is logged at error level under iw.test.record and returned as $success
 * false plus $message.
 */
package iw.test.ui;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;

import iw.test.admin;
import iw.test.License;
import iw.test.logging;
import iw.test.util.pub;

import java.util.ResourceBundle;

import org.apache.log4j.Level;

/**
 * The <code>record</code> client endpoints invoke the corresponding
 * IwTestAgent record services.
 */
public final class record_ {

    /**
     * Loaded once when the class loads and read by doStart for keys rc1 to rc3. A missing key
     * makes getString throw MissingResourceException.
     */
    private static ResourceBundle messages;

    static {
        messages = ResourceBundle.getBundle("iw.test.messages");
    }

    /*
     * Public services.
     */

    /**
     * Disable recording.
     * <ul>
     * <li>Invokes the <code>iw.test.agent.record:disable</code> service.
     * </ul>
     * 
     * @param pipeline Input pipeline.
     */
    public static final void disable(IData pipeline) {

        /*
         * Logic.
         */

        // Invoke the IwTestAgent record service.
        pub.invokeService("iw.test.agent.record:disable", pipeline);
    }

    /**
     * Enable recording.
     * <ul>
     * <li>Invokes the <code>iw.test.agent.record:enable</code> service.
     * </ul>
     * 
     * @param pipeline Input pipeline.
     */
    public static final void enable(IData pipeline) {

        /*
         * Logic.
         */

        // Invoke the IwTestAgent record service.
        pub.invokeService("iw.test.agent.record:enable", pipeline);
    }

    /**
     * List recordings.
     * <ul>
     * <li>Invokes the <code>iw.test.agent.record:list</code> service.
     * </ul>
     * 
     * @param pipeline Input pipeline.
     */
    public static final void list(IData pipeline) {

        /*
         * Logic.
         */

        // Invoke the IwTestAgent record service.
        pub.invokeService("iw.test.agent.record:list", pipeline);
    }

    /**
     * Turn recording off.
     * <ul>
     * <li>Invokes the <code>iw.test.agent.record:off</code> service.
     * </ul>
     * 
     * @param pipeline Input pipeline.
     */
    public static final void off(IData pipeline) {

        /*
         * Logic.
         */

        // Invoke the IwTestAgent record service.
        pub.invokeService("iw.test.agent.record:off", pipeline);
    }

    /**
     * Turn recording on.
     * <ul>
     * <li>Invokes the <code>iw.test.agent.record:on</code> service.
     * </ul>
     * 
     * @param pipeline Input pipeline.
     */
    public static final void on(IData pipeline) {

        /*
         * Logic.
         */

        // Invoke the IwTestAgent record service.
        pub.invokeService("iw.test.agent.record:on", pipeline);
    }

    /**
     * Remove all recordings.
     * <ul>
     * <li>Invokes the <code>iw.test.agent.record:removeAll</code> service.
     * </ul>
     * 
     * @param pipeline Input pipeline.
     */
    public static final void removeall(IData pipeline) {

        /*
         * Logic.
         */

        // Invoke the IwTestAgent record service.
        pub.invokeService("iw.test.agent.record:removeAll", pipeline);
    }

    /**
     * Shut down recording.
     * <ul>
     * <li>Invokes the <code>iw.test.agent.record:shutdown</code> service.
     * </ul>
     * 
     * @param pipeline Input pipeline.
     */
    public static final void shutdown(IData pipeline) {

        /*
         * Logic.
         */

        // Invoke the IwTestAgent record service.
        pub.invokeService("iw.test.agent.record:shutdown", pipeline);
    }

    /**
     * Start recording if the license permits it.
     * <ul>
     * <li>Invokes the <code>iw.test.agent.record:startup</code> service.
     * </ul>
     * 
     * @param pipeline Input pipeline.
     */
    public static final void startup(IData pipeline) {

        /*
         * Logic.
         */

        doStart(pipeline);
    }

    /**
     * Retrieve the recording status.
     * <ul>
     * <li>Invokes the <code>iw.test.agent.record:status</code> service.
     * </ul>
     * 
     * @param pipeline Input pipeline.
     */
    public static final void status(IData pipeline) {
        /*
         * Logic.
         */

        // Invoke the IwTestAgent record service.
        pub.invokeService("iw.test.agent.record:status", pipeline);
    }

    /*
     * Implementation.
     */

    /**
     * Checks the license and invokes the agent startup service; on failure
     * logs the reason and puts it in the pipeline.
     */
    private static boolean doStart(IData pipeline) {
        IDataMap pipeIn = null;
        boolean success = true;
        String message = null;

        // Wraps the caller's pipeline, so the failure keys put on it below become the service's
        // output.
        pipeIn = new IDataMap(pipeline);

        License license = admin.getLicense();
        // The checks run in a fixed order and the first one that fails supplies the message, so an
        // invalid license is reported before a wrong version, and a wrong version before expiry.
        if (!license.isValid()) {
            message = messages.getString("rc1");
            success = false;
        } else if (!license.isVersionOk()) {
            // rc2 is a format pattern, filled in with the version returned by a newly created
            // trial license.
            message = String.format(messages.getString("rc2"), License.createTrial().getVersion());
            success = false;
        } else if (license.isExpired()) {
            message = messages.getString("rc3");
            success = false;
        } else {
            // Only this branch contacts the agent, and success stays true whatever the agent call
            // leaves in the pipeline.
            pub.invokeService("iw.test.agent.record:startup", pipeline);
        }

        // Failure keys are written only when a license check failed, and $success is the string
        // false rather than a Boolean.
        if (!success) {
            logging.logMessage("iw.test.record", Level.ERROR, message);
            pipeIn.put("$success", "false");
            pipeIn.put("$message", message);
        }

        // startup ignores this return value, so callers learn the outcome only from the pipeline.
        return success;
    }

}
