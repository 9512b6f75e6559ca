package com.zalvavio.nirvana.client;

/**
 * Told of the state of a session's outgoing event queue: when it fills past its high water
 * mark, drains to its low water mark, blocks, or waits too long.
 */
public interface nConnectionQueueListener
{
	/** The queue reached its high water mark. */
	void reachedHWM(long aHWM, long aQueueSize);

	/** The queue drained to its low water mark. */
	void reachedLWM(long aLWM, long aQueueSize);

	/** Writers were blocked on the full queue for aBlockedFor ms. */
	void reachedQueueBlockLimit(long aBlockedFor, long aQueueSize, long aTxCount, long aRxCount);

	/** A writer waited aWait ms to access the queue. */
	void reachedAccessWaitLimit(long aWait, long aQueueSize, long aTxCount, long aRxCount);

	/** A push onto the queue waited aWait ms. */
	void reachedPushWaitLimit(long aWait, long aQueueSize, long aTxCount, long aRxCount);

	/** The queue is no longer blocked after aBlockedFor ms. */
	void queueUnBlocked(long aBlockedFor, long aQueueSize, long aTxCount, long aRxCount);
}
