/*
 * Stand-in for the Parse SDK's ParseObject: save() keeps a copy of the object, in this process,
 * under its class name, where ParseQuery finds it.
 */
package com.parse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParseObject {

	static final Map<String, List<ParseObject>> saved = new HashMap<String, List<ParseObject>>();

	private final String className;
	private final Map<String, Object> values = new HashMap<String, Object>();

	public ParseObject(String className) {
		this.className = className;
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public String getString(String key) {
		return (String) values.get(key);
	}

	public ParseGeoPoint getParseGeoPoint(String key) {
		return (ParseGeoPoint) values.get(key);
	}

	public void save() throws ParseException {
		ParseObject copy = new ParseObject(className);
		copy.values.putAll(values);
		synchronized (saved) {
			if (!saved.containsKey(className))
				saved.put(className, new ArrayList<ParseObject>());
			saved.get(className).add(copy);
		}
	}
}
