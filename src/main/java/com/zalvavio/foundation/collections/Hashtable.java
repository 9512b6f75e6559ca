package com.zalvavio.foundation.collections;

/**
 * The framework's synchronized hash table (a java.util.Hashtable), used for plugin settings.
 */
public class Hashtable<K, V> extends java.util.Hashtable<K, V> {

	/**
	 * Fixed so that serialized tables stay readable when the class changes.
	 */
	private static final long serialVersionUID = 1L;
}
