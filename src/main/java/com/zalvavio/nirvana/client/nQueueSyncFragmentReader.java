package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nUnAckedEventManager;

import java.util.ArrayList;

/**
 * Simple Queue reader, events are pulled from the queue on a first in first out basis.
 * 
 *
 */
public class nQueueSyncFragmentReader extends nQueueReader

{
	/**
	 * Standard Constructor.
	 * 
	 * @param myQueue - The queue being subscribed to
	 * @param myCtx - The context of the subscription
	 */
	public nQueueSyncFragmentReader(nQueue myQueue, nQueueReaderContext myCtx)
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
	nQueueSyncFragmentReader(nQueue myQueue, nQueueReaderContext myCtx,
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
		// Uses the context selector, like pop(long).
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
		// Fragments are put back together across calls; every fragment except the last returns
		// null, so callers must keep popping.
		nConsumeEvent evt = actual_pop(timeout, selector);
		if(evt==null) return null;		
		
		// Reassemble fragmented events
		nConsumeEvent finalEvent = evt;
		if(evt.getProperties()!=null)
		{
			if (evt.getProperties().containsKey("nrvpub.fragments")) {
				
				// The first fragment starts a new set and throws away any unfinished earlier set.
				this.myEvents = new ArrayList<nConsumeEvent>();
				this.count = evt.getProperties().getInt("nrvpub.fragments");
				this.myEvents.add(evt);
				this.buffSize = evt.getEventData().length;
				return null;
			}

			if (evt.getProperties().containsKey("nrvpub.fragementcount")) {
				// The event that carries fragment number == count closes the set; this assumes
				// fragments arrive in order.
				if(evt.getProperties().getInt("nrvpub.fragementcount") != this.count) {
					this.buffSize += evt.getEventData().length;

					this.myEvents.add(evt);
					return null;
				} else {
					this.myEvents.add(evt);
					this.buffSize += evt.getEventData().length;

					// The buffer size is the sum of the fragment lengths, so the copy below fills
					// it exactly; for example fragments of 4 and 3 bytes give a 7-byte buffer.
					byte[] buff = new byte[this.buffSize];
					
					int offset = 0;
					for (nConsumeEvent e : this.myEvents) {
						System.arraycopy(e.getEventData(), 0, buff, offset, e.getEventData().length);
						offset += e.getEventData().length;
					}
					
					nConsumeEvent first = this.myEvents.get(0);
					String v = null;
					if (first.getProperties().containsKey("nrvpub.tag")) {
						v = first.getProperties().getString("nrvpub.tag");
					}
					
					// Without a tag, the first fragment's properties are reused with the fragment
					// markers removed.
					if (v == null) {
						nEventProperties p = first.getProperties();
						p.remove("nrvpub.fragments");
						p.remove("nrvpub.fragementcount");
						finalEvent = new nConsumeEvent(first.getEventTag(), first.getProperties(), buff);	
					} else {
						finalEvent = new nConsumeEvent(v, buff);
					}
					// The rebuilt event takes the last fragment's event id.
					finalEvent.setEventID(evt.getEventID());
				}
			}
		}
		return finalEvent;
	}

	@Override
	protected void receivedEvent(nConsumeEvent event) 
	{
	}

	
	private ArrayList<nConsumeEvent> myEvents;
	private int count = 0;
	private int buffSize = 0;
	private nConsumeEvent actual_pop(long timeout, String selector) throws nSessionNotConnectedException, nSessionPausedException, nSecurityException, nIllegalStateException
	{
		testClosed();
		try
		{
			synchronized(this)
			{
				nPopQueue request = new nPopQueue(myQueue.getBaseAttributes(), selector, myUniqueReaderId);

				request.setTimeout(timeout);
				request.setWindowSize(myContext.getWindow());
				request.setIsInfiniteWindow(myContext.isInfiniteWindow());
				long actualTimeOut = timeout;
				if(timeout < nConstants.getEVENTWAIT() && timeout >0)
					actualTimeOut = (long)nConstants.getEVENTWAIT()+20000;
				nEvent result = myQueue.getBaseChannel().writeEvent(request, actualTimeOut);
				if (result instanceof nPopQueue)
				{
					nPopQueue tmp = (nPopQueue) result;
					nPublished publishedEvent = tmp.getEvent();
					if (publishedEvent != null)
					{
						eventsConsumed = true;
						return nConsumeEventConverter.nPublishedTonConsumeEvent(publishedEvent);
					}
				}else if(result instanceof nSecurity)
				{
					throw new nSecurityException(((nSecurity) result).getMessage());
				}
				else if(result instanceof nExceptionEvent)
				{
					nExceptionEvent exIn = (nExceptionEvent)result;
					nBaseClientException base = nExceptionFactory.getException(exIn.getExceptionId(),exIn.getMessage());
					throw new nIllegalStateException(base.getMessage());
				}
				return null;
			}
		}
		catch(nRequestTimedOutException e)
		{
			// A transport timeout counts as "no event" rather than an error.
			return null;
		}
	}

	@Override
	protected final void close() 
	{
		isClosed = true;
	}
	
}
