package com.zalvavio.foundation.io;

/**
 * Told when a connection's outbound queue crosses its limits.
 */
public interface fConnectionQueueListener
{
	/**
	 * The queue reached its high water mark
	 * @param aHWM the high water mark
	 * @param aQueueSize the current queue size
	 */
	public void reachedHWM(long aHWM, long aQueueSize);

	/**
	 * The queue drained to its low water mark
	 * @param aLWM the low water mark
	 * @param aQueueSize the current queue size
	 */
	public void reachedLWM(long aLWM, long aQueueSize);

	/**
	 * A writer stayed blocked on the full queue longer than the block limit
	 * @param aBlockedFor milliseconds blocked
	 * @param aQueueSize the current queue size
	 * @param aTxCount events sent on the connection
	 * @param aRxCount events received on the connection
	 */
	public void reachedQueueBlockLimit(long aBlockedFor, long aQueueSize, long aTxCount, long aRxCount);

	/**
	 * Getting access to the queue took longer than the access wait limit
	 * @param aWait milliseconds spent
	 * @param aQueueSize the current queue size
	 * @param aTxCount events sent on the connection
	 * @param aRxCount events received on the connection
	 */
	public void reachedAccessWaitLimit(long aWait, long aQueueSize, long aTxCount, long aRxCount);

	/**
	 * A push took longer than the push wait limit
	 * @param aWait milliseconds spent
	 * @param aQueueSize the current queue size
	 * @param aTxCount events sent on the connection
	 * @param aRxCount events received on the connection
	 */
	public void reachedPushWaitLimit(long aWait, long aQueueSize, long aTxCount, long aRxCount);

	/**
	 * A blocked queue started sending again
	 * @param aBlockedFor milliseconds the queue was blocked
	 * @param aQueueSize the current queue size
	 * @param aTxCount events sent on the connection
	 * @param aRxCount events received on the connection
	 */
	public void queueUnBlocked(long aBlockedFor, long aQueueSize, long aTxCount, long aRxCount);
}
