package com.zalvavio.nirvana.client;

/**
 * Told when a property of an nEventProperties is set or removed.
 */
public interface nEventPropertyChangeListener
{
	/**
	 * Called when a property is set.
	 * @param key the property name
	 * @param value the new value
	 * @param old the previous value, null if there was none
	 */
	void added(String key, Object value, Object old);

	/**
	 * Called when a property is removed.
	 * @param key the property name
	 */
	void deleted(String key);
}
