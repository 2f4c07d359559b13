/* Stand-in of the server's map view of a document: reads and writes the document it wraps. */
package com.softwareag.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.MemData;

public class IDataMap implements IData {
	private final MemData data;

	public IDataMap() {
		this(null);
	}

	public IDataMap(IData data) {
		this.data = data == null ? new MemData() : MemData.of(data);
	}

	public IData getIData() {
		return data;
	}

	@Override
	public IDataCursor getCursor() {
		return data.getCursor();
	}

	public Object get(String key) {
		return data.get(key);
	}

	public Object put(String key, Object value) {
		Object old = data.get(key);
		data.put(key, value);
		return old;
	}

	public void putAll(IDataMap other) {
		com.wm.data.IDataUtil.merge(other.getIData(), data);
	}

	public Object remove(String key) {
		return data.remove(key);
	}

	public boolean containsKey(String key) {
		return data.indexOf(key) >= 0;
	}

	public String getAsString(String key) {
		Object value = data.get(key);
		return value == null ? null : value.toString();
	}

	public String getAsNonEmptyString(String key) {
		String value = getAsString(key);
		return value == null || value.isEmpty() ? null : value;
	}

	public String getAsNonEmptyString(String key, String defaultValue) {
		String value = getAsNonEmptyString(key);
		return value == null ? defaultValue : value;
	}

	public String[] getAsStringArray(String key) {
		Object value = data.get(key);
		return value == null || value instanceof String[] ? (String[]) value : new String[] { value.toString() };
	}

	public IData getAsIData(String key) {
		Object value = data.get(key);
		return value instanceof IData ? (IData) value : null;
	}

	public IData[] getAsIDataArray(String key) {
		Object value = data.get(key);
		return value instanceof IData ? new IData[] { (IData) value } : (IData[]) value;
	}

	public Long getAsLong(String key) {
		Object value = data.get(key);
		return value == null || value instanceof Long ? (Long) value : Long.valueOf(value.toString());
	}

	public Boolean getAsBoolean(String key, Boolean defaultValue) {
		Object value = data.get(key);
		return value == null ? defaultValue
				: value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString());
	}
}
