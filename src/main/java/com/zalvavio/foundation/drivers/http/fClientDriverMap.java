package com.zalvavio.foundation.drivers.http;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The HTTP sessions of a server driver, keyed by the long form of their cookie.
 * Safe for concurrent use; the iterator sees a live view and supports remove.
 */
public class fClientDriverMap {
	/**
	 * Two cookies that hash to the same long share one slot. A put for the second replaces the
	 * first session's driver.
	 */
	private final ConcurrentHashMap<Long, Object> myDrivers = new ConcurrentHashMap<>();

	/**
	 * Stores a driver under a key, replacing any driver already there.
	 * @param aKey the session key
	 * @param aDriver the driver
	 */
	public void put(long aKey, Object aDriver) {
		myDrivers.put(aKey, aDriver);
	}

	/**
	 * @param aKey the session key
	 * @return the driver held under the key, or null
	 */
	public Object get(long aKey) {
		return myDrivers.get(aKey);
	}

	/**
	 * @param aKey the session key
	 * @return the driver that was removed, or null
	 */
	public Object remove(long aKey) {
		return myDrivers.remove(aKey);
	}

	/** @return the number of drivers held */
	public int size() {
		return myDrivers.size();
	}

	/**
	 * @param <T> the driver type the caller expects
	 * @return an iterator over the drivers; its remove takes the driver out of the map
	 */
	@SuppressWarnings("unchecked")
	public <T> Iterator<T> getDrivers() {
		// The cast is unchecked because the map holds Object, so a wrong T only fails where the
		// caller uses an element. The iterator is weakly consistent and throws no
		// ConcurrentModificationException.
		return (Iterator<T>) myDrivers.values().iterator();
	}
}
