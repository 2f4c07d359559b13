/*
 * Orders IData documents by the string under their package key, using String.compareTo on the two
 * values.
 */
package iw.test.ui;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;

import java.util.Comparator;

/**
 * A <code>ByPackageComparator</code> implements <code>Comparator</code> by
 * comparing values of <code>package</code> keys.
 */
final class ByPackageComparator implements Comparator {

    /**
     * @param object0 A document with a <code>package</code> key.
     * @param object1 A document with a <code>package</code> key.
     * @return 0 if package values are equal or neither is set, a
     *         negative value if less than and a positive value if greater
     *         than.
     */
    @Override
    public final int compare(Object object0, Object object1) {

        /*
         * Populate maps.
         */

        // Create two IDataMap objects for the two input objects.
        IData input0 = (IData) object0;
        // Both arguments must be IData documents, otherwise the casts throw ClassCastException.
        IData input1 = (IData) object1;
        IDataMap args0 = new IDataMap(input0);
        IDataMap args1 = new IDataMap(input1);

        /*
         * Do comparison.
         */

        // Extract package values from each IData object.
        String name0 = args0.getAsNonEmptyString("package");
        // A missing or empty package reads as null, and sorts before any package. Comparison is
        // case-sensitive, so Zeta sorts before alpha.
        String name1 = args1.getAsNonEmptyString("package");

        // A value that is not set sorts first; 0 if neither is set.
        if (name0 == null || name1 == null)
            return (name0 == null ? 0 : 1) - (name1 == null ? 0 : 1);

        // Negative if object0 package value is less than object1's,
        // 0 if both package values are equal,
        // positive if object0 package value is greater than object1's.
        return name0.compareTo(name1);
    }
}
