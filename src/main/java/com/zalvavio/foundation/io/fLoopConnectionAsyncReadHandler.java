package com.zalvavio.foundation.io;

/**
 * The read handler of a loopback connection: events the peer queues are taken from the
 * connection's receive queue on the read pool and handed to the connection's handler, or handed
 * over directly through process().
 */
public class fLoopConnectionAsyncReadHandler extends fConnectionAsyncReadHandler
{
	private final fLoopConnection myLoop;

	/**
	 * @param aConn the loopback connection to read from
	 */
	public fLoopConnectionAsyncReadHandler(fLoopConnection aConn)
	{
		super(aConn);
		myLoop = aConn;
	}

	/**
	 * Hands an event straight to the connection's handler on the caller's thread
	 * @param anEvent the event
	 */
	public void process(fBaseEvent anEvent)
	{
		// Events handed over after close are dropped.
		if (!isClosed)
		{
			myLoop.myHandler.readEventHandler(anEvent);
		}
	}

	private int queued()
	{
		synchronized (myLoop.rxQueue)
		{
			return myLoop.rxQueue.size();
		}
	}

	@Override
	public synchronized boolean reQueue()
	{
		if (isClosed)
		{
			return false;
		}
		// Requeues only when not paused and events are waiting. isQueued records the result.
		isQueued = !isPaused && queued() != 0;
		return isQueued;
	}

	@Override
	boolean readStream()
	{
		int idx_;
		// Handles at most sMyReadCount events per pass before the pool thread is given back.
		for (idx_ = 0; idx_ < sMyReadCount && !isPaused && !isClosed && queued() != 0; idx_++)
		{
			fBaseEvent event = myLoop.popFromQueue();
			// A null from popFromQueue is skipped but still counts toward the limit.
			if (event != null)
			{
				myLoop.myHandler.readEventHandler(event);
			}
		}
		// True if at least one event was taken in this pass.
		return idx_ != 0;
	}
}
