package com.zalvavio.foundation.drivers.jdk;

/**
 * Short thread pauses used by spinning readers and writers.
 */
public interface fThreadWait
{
	/**
	 * Pauses the calling thread.
	 * @param aNanoSeconds the pause in nanoseconds
	 */
	public void park(long aNanoSeconds);
}
