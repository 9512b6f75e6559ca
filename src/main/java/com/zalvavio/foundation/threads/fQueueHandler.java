package com.zalvavio.foundation.threads;

import java.io.IOException;

/**
 * Callbacks from the process queues. processObject may run on the caller's thread or on a
 * pool/pump thread, as aThreaded shows.
 */
public interface fQueueHandler 
{
	/**
	 * This is the event call back for processing a new object
	 * @param aObj The new object to process
	 * @param aQueueLength The current queue size
	 * @param aThreaded Whether the call comes from a queue thread
	 */
	public void processObject(Object aObj, long aQueueLength, boolean aThreaded) throws IOException;

	/**
	 * This is the event used for the queue reaching the high water mark
	 */
	public void reachedHWM();

	/**
	 * This is the event used for the queue reaching the low water mark
	 */
	public void reachedLWM();
}
