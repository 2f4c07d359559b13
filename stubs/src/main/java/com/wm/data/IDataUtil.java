/* Stand-in of the server's document helpers. */
package com.wm.data;

public final class IDataUtil {
	/** Copies every value of from into to, replacing values under the same key. */
	public static void merge(IData from, IData to) {
		if (from == null || to == null || MemData.of(from) == MemData.of(to))
			return;
		MemData src = MemData.of(from), dst = MemData.of(to);
		for (int i = 0; i < src.keys.size(); i++)
			dst.put(src.keys.get(i), src.values.get(i));
	}

	public static Object get(IDataCursor cursor, String key) {
		cursor.first();
		do {
			if (key.equals(cursor.getKey()))
				return cursor.getValue();
		} while (cursor.next());
		return null;
	}

	public static String getString(IDataCursor cursor, String key) {
		Object value = get(cursor, key);
		return value == null ? null : value.toString();
	}

	public static IData getIData(IDataCursor cursor, String key) {
		Object value = get(cursor, key);
		return value instanceof IData ? (IData) value : null;
	}

	public static void remove(IDataCursor cursor, String key) {
		if (get(cursor, key) != null || key.equals(cursor.getKey()))
			cursor.delete();
	}

	public static void put(IDataCursor cursor, String key, Object value) {
		if (get(cursor, key) != null || key.equals(cursor.getKey())) {
			cursor.delete();
			cursor.insertBefore(key, value);
		} else {
			cursor.insertAfter(key, value);
		}
	}

	/** Copies documents and arrays at every depth; other values are shared. */
	public static IData deepClone(IData data) {
		// This copy uses no serialization and declares no exception. The server's deepClone
		// serializes the values and can throw IOException.
		return (IData) cloneValue(data);
	}

	private static Object cloneValue(Object value) {
		if (value instanceof IData) {
			MemData src = MemData.of((IData) value), copy = new MemData();
			for (int i = 0; i < src.keys.size(); i++)
				copy.put(src.keys.get(i), cloneValue(src.values.get(i)));
			return copy;
		}
		if (value instanceof Object[]) {
			Object[] src = (Object[]) value, copy = src.clone();
			for (int i = 0; i < src.length; i++)
				copy[i] = cloneValue(src[i]);
			return copy;
		}
		return value;
	}
}
