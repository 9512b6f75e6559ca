package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.io.fConnectionQueueListener;
import com.zalvavio.nirvana.client.nConnectionQueueListener;

/**
 * Lets a client nConnectionQueueListener watch the write queue of a connection by passing every
 * queue notice of the connection on to it.
 */
public class ConnectionQueueListenerWrapper implements fConnectionQueueListener
{
	/**
	 * Every notice is passed on unchanged, with the same arguments in the same order, on the
	 * thread that reported it. An exception from the client listener reaches the reporter.
	 */
	private final nConnectionQueueListener myListener;

	/**
	 * @param listener the client listener told of the queue notices
	 */
	public ConnectionQueueListenerWrapper(nConnectionQueueListener listener)
	{
		// The listener must not be null; every notice calls it.
		myListener = listener;
	}

	@Override
	public void reachedHWM(long aHWM, long aQueueSize)
	{
		myListener.reachedHWM(aHWM, aQueueSize);
	}

	@Override
	public void reachedLWM(long aLWM, long aQueueSize)
	{
		myListener.reachedLWM(aLWM, aQueueSize);
	}

	@Override
	public void reachedQueueBlockLimit(long aBlockedFor, long aQueueSize, long aTxCount, long aRxCount)
	{
		myListener.reachedQueueBlockLimit(aBlockedFor, aQueueSize, aTxCount, aRxCount);
	}

	@Override
	public void reachedAccessWaitLimit(long aWait, long aQueueSize, long aTxCount, long aRxCount)
	{
		myListener.reachedAccessWaitLimit(aWait, aQueueSize, aTxCount, aRxCount);
	}

	@Override
	public void reachedPushWaitLimit(long aWait, long aQueueSize, long aTxCount, long aRxCount)
	{
		myListener.reachedPushWaitLimit(aWait, aQueueSize, aTxCount, aRxCount);
	}

	@Override
	public void queueUnBlocked(long aBlockedFor, long aQueueSize, long aTxCount, long aRxCount)
	{
		myListener.queueUnBlocked(aBlockedFor, aQueueSize, aTxCount, aRxCount);
	}
}
