package com.zalvavio.foundation.base;

/**
 * Supplies a value for a dictionary key that the dictionary itself does not hold.
 */
public interface fMissingKeyHandler {

	/** Returns the value for a key given as text, or null when there is none. */
	Object getObjectFromString(String key);

	/** Returns the value for a key given as UTF-8 bytes, or null when there is none. */
	Object getObjectFromBytes(byte[] key);
}
