/*
 * Filters files down to directories whose metadata id equals the id of one of a fixed set of
 * documents. accept reads each directory's metadata, compares its id with every document's id and
 * logs the decision at trace level. Plain files, unreadable metadata and unmatched ids are
 * rejected.
 */
package iw.test.generate;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;

import iw.test.logging;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.apache.log4j.Level;

/**
 * Accepts directories whose metadata id matches the id of one of the given
 * documents.
 */
final class ServiceIdFilter implements FileFilter {
    /**
     * Read on every accept call, so a null array makes accept throw once a directory's metadata
     * has been read.
     */
    private IData[] existing;

    /*
     * Constructors.
     */

    /**
     * Constructs a <code>ServiceIdFilter</code>.
     * 
     * @param existing Documents whose <code>id</code> values are matched.
     */
    ServiceIdFilter(IData[] existing) {
        this.existing = existing;
    }

    /*
     * Implementation.
     */

    /**
     * Determine if pathname is directory, and if it is, whether its metadata
     * contains an id value that already exists.
     * 
     * @param pathname File to check.
     * @return true if the id is one of the existing ids.
     */
    @Override
    public final boolean accept(File pathname) {
        boolean contains = false;
        if (pathname.isDirectory()) {
            try {
                IData meta = service.readMeta(pathname);
                if (meta != null) {
                    IDataMap metaMap = new IDataMap(meta);
                    String id = metaMap.getAsNonEmptyString("id");
                    for (IData data : existing) {
                        IDataMap dataMap = new IDataMap(data);
                        String existingId = dataMap.getAsNonEmptyString("id");
                        // getAsNonEmptyString returns null for a missing or empty id, and the null
                        // check on existingId means two absent ids never count as a match.
                        if (existingId != null && existingId.equals(id))
                            contains = true;
                    }
                }
            } catch (IOException exception) {
                // accept cannot throw a checked exception, so a failed metadata read is logged as
                // a warning and the directory is rejected.
                logging.logMessage("iw.test.suite.generator", Level.WARN,
                        String.format(service.messages.getString("gn34"), pathname.getPath(),
                                service.fileSeparator, pathname.getName()));
            }
        }
        logging.logMessage("iw.test.suite.generator", Level.TRACE,
                String.format(service.messages.getString("gn35"), pathname.getName(), contains));
        return contains;
    }
}
