/*
 * Base for queue readers: it holds the queue, the reader context, an optional manager of
 * unacknowledged events, the closed flags and a buffer for batched pops. peek pages through events
 * via the base channel without removing them, writing the paging position back into the caller's
 * context. doCommitOrRollback asks the manager which event IDs to send, sends them through the
 * base channel, then updates the manager, retrying on pause or timeout within myTimeout.
 * handleStatus and reconnected only clear the manager, and do nothing when there is none.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.events.nPeekQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.base.nUnAckedEventManager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base Queue Reader class
 * 
 *
 */
public abstract class nQueueReader 
{
	protected final nQueue myQueue;
	protected final nQueueReaderContext myContext;
	protected boolean isClosed = false;
	/**
	 * Holds events from a batch pop that subclasses hand out one per call, with batchIdx as the
	 * next index; null when nothing is buffered.
	 */
	protected nPublished[] batch;
	/**
	 * Wait budget for commit and rollback retries, added up in push-wait-limit slices; the value 1
	 * means fail at once without retrying.
	 */
	protected long myTimeout = 1L;

	/**
	 * Set by a successful peek or pop and cleared after a commit or rollback succeeds.
	 */
	boolean eventsConsumed = false;

	int batchIdx;

	/**
	 * Once set, testClosed returns at once and skips both the closed check and the obsolete-queue
	 * check.
	 */
	private boolean isClosedLocal = false;

	private final nUnAckedEventManager myOutstandingEvents;

	protected final int myUniqueReaderId;
	/**
	 * Shared by all readers, so each new reader gets the next value (the first is 1); the ID is
	 * sent with peek and pop requests.
	 */
	private static final AtomicInteger peekContextID = new AtomicInteger(0);

    /**
     * Peek events on this queue, up to the threshold
     * defined by the context settings of this reader or 
     * using the threshold passed into this method.
     * @param context - The context describing the peek operation
     * @return an array of nConsumeEvent objects (not actual event data) only event information
     */
	public final nConsumeEvent[] peek(nQueuePeekContext context) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSessionPausedException, nIllegalArgumentException, nIllegalStateException
	{
		testClosed();

		if(context == null)
			throw new nIllegalArgumentException("Invalid context : null");

		// The context is handed to the base channel, so its window size, filter and index decide
		// which events come back.
		nPeekQueue res = myQueue.getBaseChannel().peekQueue(context, myUniqueReaderId);
		nPublished[] eventWindow = res.getWindow();

		if(eventWindow != null)
		{
			nConsumeEvent[] results = new nConsumeEvent[eventWindow.length];
			for(int idx = 0; idx<eventWindow.length; idx++)
				results[idx] = nConsumeEventConverter.nPublishedTonConsumeEvent(eventWindow[idx]);

			// Writing the position back lets the caller pass the same context again to fetch the
			// following window.
			context.setIndex(res.getIndex());
			context.setHasMore(res.hasMore());
			context.setWindowSize(res.getWindowSize());
			eventsConsumed = true;
			return results;
		}
		// A null window ends paging: hasMore is cleared and null, not an empty array, is returned.
		context.setHasMore(false);
		return null;
	}

	public static nQueuePeekContext createContext()
	{
		return new nQueuePeekContext();
	}

	public static nQueuePeekContext createContext(int iWindowSize)
	{
		return new nQueuePeekContext(iWindowSize);
	}

	public static nQueuePeekContext createContext(int iWindowSize, String sFilter)
	{
		return new nQueuePeekContext(iWindowSize, sFilter);
	}


	final void testClosed() throws nIllegalStateException
	{
		if(isClosedLocal) return;
		
		if(isClosed)  throw new nIllegalStateException("Reader has been closed.");
		
		if(myQueue.isStoreObjectInvalid()) throw new nIllegalStateException("This queue object is obsolete please perform a findQueue and discard this object");
	}

	protected nQueueReader(nQueue myQueue, nQueueReaderContext ctx,
			nUnAckedEventManager evtMgr)
	{
		this.myQueue = myQueue;
		this.myContext = ctx;
		this.myOutstandingEvents = evtMgr;
		myUniqueReaderId = peekContextID.incrementAndGet();
	}

	/**
	 * Standard Constructor.
	 * 
	 * @param myQueue - The queue being subscribed to
	 * @param myCtx - The context of the subscription
	 */
	protected nQueueReader(nQueue myQueue, nQueueReaderContext myCtx)
	{
		// This constructor has no event manager; handleStatus and reconnected then do nothing.
		this(myQueue, myCtx, null);
	}

	/**
	 * Returns the queue we are attached to
	 * 
	 * @return - the queue object
	 */
	protected nQueue getQueue()
	{
		return myQueue;
	}

	protected abstract void close() throws nUnexpectedResponseException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException;
	protected abstract void receivedEvent(nConsumeEvent evt);
	protected void reconnected()
	{
		if(myOutstandingEvents != null)
			myOutstandingEvents.clear();
	}

	/**
	 * Only a status with a null EID sequence clears the outstanding events; a non-null list is
	 * just logged in developer builds.
	 */
	void handleStatus(nQueueTransactionStatus status)
	{
		if(myOutstandingEvents==null) return;
		// Handle the events
		if(status.commitEidSeq())
		{
			if(status.getEIDSequence()==null)
				myOutstandingEvents.clear();
			else
			{
				if (nRuntime.sDevelopersBuild)
					nConstants.logger.log("Received a list of EID's to set however this is unsupported");
			}
		}
	}
	
	protected final void closeLocally()
	{
		isClosedLocal = true;
	}

	nUnAckedEventManager getEventManager()
	{
		return myOutstandingEvents;
	}

	public boolean hasConsumedEvents()
	{
		return eventsConsumed;
	}

	public boolean isClosed()
	{
		return isClosed;
	}

	public boolean isClosedLocally()
	{
		return isClosedLocal;
	}

	void doCommitOrRollback(long eid, boolean bCommit, boolean bInclusive) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException
	{
		boolean sendRequest = true;
		long myWaitCntr = 0;

		// A negative timeout becomes nearly unbounded, for example -1 turns into Long.MAX_VALUE -
		// 1.
		if(myTimeout < 0)
			myTimeout += Long.MAX_VALUE;
		
		// Zero is treated like 1, so a pause or timeout is rethrown on the first failure.
		if(myTimeout == 0) myTimeout = 1L;

		while(sendRequest && myWaitCntr<myTimeout)
		{
			testClosed();

			try 
			{
				if(bCommit)
				{
					long []eids;
					
					// A negative eid commits every outstanding event by using Long.MAX_VALUE as
					// the upper bound.
					if(eid < 0)
						eids = myOutstandingEvents.getEIDs(Long.MAX_VALUE, bInclusive);
					else
						eids = myOutstandingEvents.getEIDs(eid, bInclusive);
					myQueue.getBaseChannel().commitOnlyTheseEvents(eids);

					// An inclusive commit marks the exact returned IDs; otherwise only the first
					// returned ID is passed on, with inclusive false.
					if(bInclusive)
						myOutstandingEvents.commit(eids);
					else
						myOutstandingEvents.commit(eids[0], false);
				} else
				{
					long []eids = myOutstandingEvents.getEIDsToRollback(eid, bInclusive);
					myQueue.getBaseChannel().rollbackOnlyTheseEvents(eids);
					if(bInclusive)
						myOutstandingEvents.rollback(eids);
					else
						myOutstandingEvents.rollback(eids[0], false);
				}

				sendRequest = false;
				eventsConsumed = false;
			}catch(nSessionPausedException e)
			{
				// While the connection manager reports a pause, the loop waits in push-wait-limit
				// slices and counts each slice; interrupts are ignored and the request is then
				// sent again.
				if(myTimeout == 1L) throw e;
				while (myQueue.getConnectionManager().isPaused() && myWaitCntr<myTimeout)
				{
					synchronized (this)
					{
						try
						{
							wait(nConstants.getPushWaitLimit());
							myWaitCntr+=nConstants.getPushWaitLimit();
						}
						catch (InterruptedException e2)
						{
							// NOP
						}
					}
				}
			} catch (nRequestTimedOutException e)
			{
				if(myTimeout == 1L) throw e;
				synchronized (this)
				{
					try
					{
						wait(nConstants.getPushWaitLimit());
						myWaitCntr+=nConstants.getPushWaitLimit();
					}
					catch (InterruptedException e2)
					{
						// NOP
					}
				}
			}
		}
		
		// Example: with a timeout of 5000 and a slice of 1000, five failed slices bring the
		// counter to 5000, the loop exits and this exception names the eid.
		if(sendRequest && myWaitCntr >= myTimeout)
		{
			if(bCommit)
				throw new nRequestTimedOutException("Failed to commit eid " + eid + " before timeout " + myTimeout);
			else
				throw new nRequestTimedOutException("Failed to rollback eid " + eid + " before timeout " + myTimeout);
		}
	}
}
