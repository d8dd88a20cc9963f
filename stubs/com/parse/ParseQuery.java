/*
 * Stand-in for the Parse SDK's ParseQuery: find() gives back the objects saved under its class
 * name in this process.
 */
package com.parse;

import java.util.ArrayList;
import java.util.List;

public class ParseQuery<T extends ParseObject> {

	private final String className;

	public ParseQuery(String className) {
		this.className = className;
	}

	@SuppressWarnings("unchecked")
	public List<T> find() throws ParseException {
		synchronized (ParseObject.saved) {
			List<ParseObject> objects = ParseObject.saved.get(className);
			return objects == null ? new ArrayList<T>() : new ArrayList<T>((List<T>) objects);
		}
	}
}
