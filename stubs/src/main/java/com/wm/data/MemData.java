/* Stand-in of the server's in-memory document and its cursor. */
package com.wm.data;

import java.util.ArrayList;
import java.util.List;

public final class MemData implements IData {
	final List<String> keys = new ArrayList<>();
	final List<Object> values = new ArrayList<>();

	/** The document itself, or the one a map view wraps. */
	public static MemData of(IData data) {
		return data instanceof com.softwareag.util.IDataMap ? (MemData) ((com.softwareag.util.IDataMap) data).getIData()
				: (MemData) data;
	}

	public int indexOf(String key) {
		return keys.indexOf(key);
	}

	public Object get(String key) {
		int i = keys.indexOf(key);
		return i < 0 ? null : values.get(i);
	}

	public void put(String key, Object value) {
		int i = keys.indexOf(key);
		if (i < 0) {
			keys.add(key);
			values.add(value);
		} else {
			values.set(i, value);
		}
	}

	public Object remove(String key) {
		int i = keys.indexOf(key);
		if (i < 0)
			return null;
		keys.remove(i);
		return values.remove(i);
	}

	@Override
	public IDataCursor getCursor() {
		return new IDataCursor() {
			int pos = -1;

			public boolean next() {
				return ++pos < keys.size();
			}

			public boolean first() {
				pos = 0;
				return !keys.isEmpty();
			}

			public boolean delete() {
				if (pos < 0 || pos >= keys.size())
					return false;
				keys.remove(pos);
				values.remove(pos);
				return true;
			}

			public boolean hasMoreData() {
				return Math.max(pos, 0) < keys.size();
			}

			public String getKey() {
				return pos >= 0 && pos < keys.size() ? keys.get(pos) : null;
			}

			public Object getValue() {
				return pos >= 0 && pos < keys.size() ? values.get(pos) : null;
			}

			public void insertAfter(String key, Object value) {
				pos = Math.min(pos + 1, keys.size());
				keys.add(pos, key);
				values.add(pos, value);
			}

			public void insertBefore(String key, Object value) {
				pos = Math.min(Math.max(pos, 0), keys.size());
				keys.add(pos, key);
				values.add(pos, value);
			}

			public void destroy() {
			}
		};
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < keys.size(); i++)
			sb.append(i > 0 ? ", " : "").append(keys.get(i)).append('=').append(values.get(i));
		return sb.append('}').toString();
	}
}
