package com.zalvavio.foundation.memory;

/**
 * An object holding memory that the fMemoryManager can ask to give some back.
 */
public interface fMemoryUser {

	/** Returns the name shown in memory reports. */
	String getName();

	/** Returns the number of bytes currently held. */
	long getUsage();

	/**
	 * Releases what can be released; thorough asks for as much as possible (memory is short).
	 * Returns the amount released.
	 */
	int releaseMemory(boolean thorough);
}
