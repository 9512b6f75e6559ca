/*
 * Pauses the calling thread for about the given nanoseconds; parkNanos may return early, on
 * unpark, interrupt or spuriously.
 */
package com.zalvavio.foundation.drivers.jdk;

import java.util.concurrent.locks.LockSupport;

/**
 * Pauses through LockSupport.parkNanos.
 */
public class fDefaultThreadWait implements fThreadWait
{
	public void park(long aNanoSeconds)
	{
		LockSupport.parkNanos(aNanoSeconds);
	}
}
