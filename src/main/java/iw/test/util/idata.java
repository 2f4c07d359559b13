/*
 * Document helpers. putValueAt sets a value at a path such as "/a/b[0]/c[1][2]", as the regexp
 * path collectors of iw.test.execution.util build them: each step names a key, an index picks an
 * element of a document list, and the last step's one or two indexes pick a cell of a string
 * list or table.
 */
package iw.test.util;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;

public final class idata {

	public static void putValueAt(IData data, String path, Object value) {
		String[] steps = path.replaceFirst("^/", "").split("/");
		IData current = data;
		for (int i = 0; i < steps.length; i++) {
			String[] parts = steps[i].split("\\[");
			String key = parts[0];
			IDataMap map = new IDataMap(current);
			if (i < steps.length - 1) {
				current = parts.length > 1 ? map.getAsIDataArray(key)[index(parts[1])] : map.getAsIData(key);
			} else if (parts.length == 1) {
				map.put(key, value);
			} else if (parts.length == 2) {
				((Object[]) map.get(key))[index(parts[1])] = value;
			} else {
				((Object[][]) map.get(key))[index(parts[1])][index(parts[2])] = value;
			}
		}
	}

	private static int index(String part) {
		return Integer.parseInt(part.substring(0, part.indexOf(']')));
	}
}
