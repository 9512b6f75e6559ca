package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nExceptionEventProcessor;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nUnAckedEventManager;

/**
 * Simple Queue reader, events are pulled from the queue on a first in first out basis.
 * 
 *
 */
public class nQueueSyncReader extends nQueueReader

{
	/**
	 * Standard Constructor.
	 * 
	 * @param myQueue - The queue being subscribed to
	 * @param myCtx - The context of the subscription
	 */
	nQueueSyncReader(nQueue myQueue, nQueueReaderContext myCtx)
	{
		this(myQueue, myCtx, null);
	}

	/**
	 * Standard Constructor.
	 * 
	 * @param myQueue - The queue being subscribed to
	 * @param myCtx - The context of the subscription
	 * @param evtMgr - The manager of unacknowledged events, may be null
	 */
	nQueueSyncReader(nQueue myQueue, nQueueReaderContext myCtx,
			nUnAckedEventManager evtMgr)
	{
		super(myQueue, myCtx, evtMgr);
	}

	/**
	 * Pop an event off the queue.
	 * 
	 * @return - the event 
	 */
	public final nConsumeEvent pop() throws nSessionNotConnectedException, nSessionPausedException, nSecurityException, nIllegalStateException
	{
		return pop(-1L, myContext.getSelector());
	}

	/**
	 * Pop an event off the queue, will perform a blocking wait < 0 = forever , 0 nowait.
	 * 
	 * @return - the event 
	 */
	public final nConsumeEvent pop(long timeout) throws nSessionNotConnectedException, nSessionPausedException, nSecurityException, nIllegalStateException
	{
		return pop(timeout, myContext.getSelector());
	}

	/**
	 * Pop an event off the queue, will perform a blocking wait < 0 = forever , 0 nowait.
	 * 
	 * @return - the event 
	 */
	public final nConsumeEvent pop(long timeout, String selector) throws nSessionNotConnectedException, nSessionPausedException, nSecurityException, nIllegalStateException
	{
		testClosed();

		synchronized (this)
		{
			// Events left over from an earlier batch are handed out locally with no server round
			// trip.
			if(batch != null)
			{
				nConsumeEvent evt = nConsumeEventConverter.nPublishedTonConsumeEvent(batch[batchIdx]);
				evt.setChannel(myQueue.getBaseChannel());
				batchIdx++;
				// Clears the batch after its last event, so the next pop goes to the server.
				if(batchIdx == batch.length)
				{
					batch = null;
					batchIdx = 0;
				}
				receivedEvent(evt);
				return evt;
			}

			nPopQueue request = new nPopQueue(myQueue.getBaseAttributes(), selector, myUniqueReaderId);

			request.setTimeout(timeout);
			request.setWindowSize(getWindowSize());
			request.setIsInfiniteWindow(myContext.isInfiniteWindow());
			request.setBatchSize(myContext.getPeekBatchSize());
			nEvent result = null;
			try
			{
				// -1 for the transport wait; how long the pop lasts is set by the request timeout.
				result = myQueue.getBaseChannel().writeEvent(request, -1L);
			}catch(nRequestTimedOutException e)
			{
				return null;
			}
			if (result instanceof nPopQueue)
			{
				nPopQueue tmp = (nPopQueue) result;
				nPublished publishedEvent = tmp.getEvent();
				nPublished[] publishedEvents = tmp.getEvents();				
				if (publishedEvent != null)
				{
					eventsConsumed = true;
					nConsumeEvent evt = nConsumeEventConverter.nPublishedTonConsumeEvent(publishedEvent);
					evt.setChannel(myQueue.getBaseChannel());
					receivedEvent(evt);
					return evt;
				}				
				else if(publishedEvents != null)
				{
					batch = publishedEvents;
					batchIdx = 0;
					nConsumeEvent evt = nConsumeEventConverter.nPublishedTonConsumeEvent(publishedEvents[batchIdx]);
					evt.setChannel(myQueue.getBaseChannel());
					receivedEvent(evt);
					batchIdx++;
					// A batch of one event is cleared at once, so batch is never left empty with
					// batchIdx pointing past its end.
					if(batchIdx == batch.length)
					{
						batch = null;
						batchIdx = 0;
					}
					return evt;
				}
			}
			else if(result instanceof nExceptionEvent)
			{
				nExceptionEvent exptn = (nExceptionEvent) result;
				nBaseClientException base = nExceptionFactory.getException(exptn.getExceptionId(),exptn.getMessage());
				throw new nIllegalStateException(base.getMessage());
			}
			// If we get here it may be a security exception
			nExceptionEventProcessor.checkSecurityException(result);
			return null;
		}
	}

	@Override
	protected void receivedEvent(nConsumeEvent event) 
	{
	}

	@Override
	protected void close() 
	{
		// Tells the connection manager first, then marks the reader closed.
		myQueue.getSession().myConnectionManager.closeQueueSyncReader(myQueue.getQueueAttributes().getUniqueId(), myUniqueReaderId, false);
		isClosed = true;
	}

	protected int getWindowSize() 
	{
		// Window size 0 goes on every pop request from this class.
		return 0;
	}
}
