package com.zalvavio.foundation.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Properties that remember the order in which keys were first set (for example the order of the
 * lines of a loaded file) and enumerate their keys in that order.
 */
public class fOrderedProperties extends Properties {

	private static final long serialVersionUID = 1L;
	private final ArrayList<Object> myOrder = new ArrayList<Object>();

	@Override
	public synchronized Object put(Object key, Object value) {
		Object old = super.put(key, value);
		// Only a new key is recorded, so replacing a value keeps the key's first position.
		if (old == null) {
			myOrder.add(key);
		}
		return old;
	}

	@Override
	public synchronized Object remove(Object key) {
		Object old = super.remove(key);
		if (old != null) {
			// The order entry is removed only when the key was actually held.
			myOrder.remove(key);
		}
		return old;
	}

	@Override
	public synchronized void clear() {
		super.clear();
		myOrder.clear();
	}

	@Override
	public synchronized Enumeration<Object> keys() {
		// A snapshot, so changes during enumeration do not affect it.
		return Collections.enumeration(new ArrayList<Object>(myOrder));
	}
}
