/*
 * Fans one queue peek out as a separate peek on each connection's hidden store, and merges the
 * replies back into a single window. processEventOutbound builds one sub-request per connection.
 * Each sub-request starts from the reader's recorded index for that connection.
 * processEventInbound walks the replies in connection order. It registers each peeked event with
 * the store group and advances that reader's per-connection indexes in the store group's shared
 * reader-index map. Failed replies are reported to the exception listener. Only when every
 * connection failed does the caller get an error instead of the merged window.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.StoreGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nChannelNotFoundExceptionEvent;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nPeekQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nSecurityException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

class nPeekQueueHandler extends EventHandler
{
	private final nStoreManagerImpl storeManager;

	/**
	 * @param eventProcessor
	 * @param storeManager
	 */
	nPeekQueueHandler(
			final EventProcessor eventProcessor, 
			final nStoreManagerImpl storeManager)
	{
		// 35 is the same id that processEventInbound accepts as a successful peek reply.
		super(35, eventProcessor);
		this.storeManager = storeManager;
	}

	@Override
	OutgoingEventMultiplexWrapper processEventOutbound(nEvent event)
	{
		final int countOfConnections = eventProcessor.getCountOfConnections();
		// Slot i in this array, hidden store i and reader-index slot i all refer to the same
		// connection.
		final nSynchronousCallbackWrapper[] sEvents = new nSynchronousCallbackWrapper[countOfConnections];
		nPeekQueue originalEvent = (nPeekQueue) event;
		int startIndex ;
		for (int i = 0; i < countOfConnections; i++)
		{
			// start from the reader's last known index on this connection, or 0 if none is recorded yet
			try
			{
				// The lookup goes from reader ID to a map keyed by channel attributes id, then to
				// an int array indexed by connection. A missing entry at either map level throws
				// NullPointerException, so a reader with no recorded position starts at 0.
				startIndex =((int[]) ((Map) storeManager
						.getStoreList(originalEvent.getChannelAttributesId()).
						getReaderIndexesMap().get(originalEvent.getReaderID()))
						.get(originalEvent.getChannelAttributesId()))[i];
			}
			catch (NullPointerException e)
			{
				startIndex = 0;
			}
			// Each sub-request targets hidden store i's attributes. It copies window size,
			// hasMore, selector and reader ID from the caller's event.
			final nPeekQueue newEvent = new nPeekQueue(storeManager.getStoreManagerHelper()
							.getAttributes(storeManager.getStoreList(originalEvent.getChannelAttributesId())
									.getHiddenStoreList()[i]),
							startIndex,
							originalEvent.getWindowSize(), 
							originalEvent.hasMore(), 
							originalEvent.getSelector(),
							originalEvent.getReaderID());

			sEvents[i] = new nSynchronousCallbackWrapper(newEvent);
		}
		
		// The latch is initialised to one count per sub-request created above.
		return new OutgoingEventMultiplexWrapper(Thread.currentThread(), 
				(nPeekQueue)event,
				sEvents, new CountDownLatch(countOfConnections));
	}

	@Override
	nEvent processEventInbound(OutgoingEventMultiplexWrapper outgoingEventMultiplexWrapper)
	{
		//read the inbound wrapper and pass back the the original list
		nPeekQueue originalEvent = (nPeekQueue) outgoingEventMultiplexWrapper.getOriginalEvent();
		final ArrayList<nPublished> eventToReturn = new ArrayList<nPublished>();
		// windowSize stays -1 and hasMore stays false unless at least one reply carries a non-null
		// window.
		int windowSize = -1;
		boolean hasMore = false;
		final StoreGroup currentStoreGroup = storeManager.getStoreList(originalEvent.getChannelAttributesId());
		int failedEventsCount = 0;
		nBaseClientException ex = null;
		nEvent failedEvent = null;
		for (int i = 0; i < outgoingEventMultiplexWrapper.getOutgoingEventWrappers().length; i++)
		{
			
			final nSynchronousCallbackWrapper wrapper = 
					(nSynchronousCallbackWrapper) outgoingEventMultiplexWrapper.getOutgoingEventWrappers()[i];
			
			
			final nEvent inboundEvent = wrapper.getInboundEvent();
			// A null reply is skipped entirely and counts as neither success nor failure.
			if(inboundEvent != null){
			if (inboundEvent.getId() == 35)
			{
				nPeekQueue inboundQueue = (nPeekQueue) inboundEvent;
				// On this reader's first successful reply, a zeroed index array is created, sized
				// to the connection count and keyed by the public store's unique id.
				if(currentStoreGroup.getReaderIndexesMap().get(originalEvent.getReaderID()) == null){
					Map<Long,int[]>map = new HashMap<Long,int[]>();
					map.put(currentStoreGroup.getPublicStore().getStoreAttributes().getUniqueId(),
							new int[eventProcessor.getCountOfConnections()]);
					currentStoreGroup.getReaderIndexesMap().put(originalEvent.getReaderID(), map);
				}
				// This array is updated in place, so the writes below are already visible in the
				// map before it is re-put.
				final int[]readerIndexArray =((int[]) ((Map) currentStoreGroup.getReaderIndexesMap().
						get(originalEvent.getReaderID())).get(currentStoreGroup.getPublicStore().
								getStoreAttributes().getUniqueId()));
				if (inboundQueue.getWindow() != null){
					for (nPublished publishedEvent:inboundQueue.getWindow())
					{
						// Each peeked event is registered with the store group before being
						// returned to the caller.
						currentStoreGroup.allocateEvent(publishedEvent, 0, -1L, false);
						eventToReturn.add(publishedEvent);
						// The index only moves forward. For example, a slot holding 10 stays at 10
						// when this reply reports 7. These updates run once per window entry, so
						// an empty window leaves this connection's index untouched.
						if(readerIndexArray[i] < inboundQueue.getIndex())readerIndexArray[i] = inboundQueue.getIndex();
						if(windowSize < inboundQueue.getWindowSize())windowSize = inboundQueue.getWindowSize();
						// hasMore is true if any connection with window entries reported more.
						if(inboundQueue.hasMore())hasMore = true;
					}
				}
				// This replaces the reader's whole map with one holding only the public store key,
				// so any other keys it held are dropped.
				HashMap<Long, int[]> toMap = new HashMap<Long,int[]>();
				toMap.put(currentStoreGroup.getPublicStore().getStoreAttributes().getUniqueId(),readerIndexArray);
				currentStoreGroup.getReaderIndexesMap().put(originalEvent.getReaderID(), toMap);
			}
			else
			{
				// Any reply id other than 35 is a failure. Only the latest failed reply is kept.
				failedEventsCount++;
				failedEvent = inboundEvent;
				// Security (40) and channel-not-found (114) replies become client exceptions and
				// are sent to the listener. Other failure ids leave ex as it was.
				if(inboundEvent.getId() == 40)
				{
					final nSecurity secEvent = (nSecurity) inboundEvent;
					ex = new nSecurityException(secEvent.getMessage());
					storeManager.getExceptionListener().processException(ex);
				}
				else if(inboundEvent.getId() == 114)
				{
					final nChannelNotFoundExceptionEvent secEvent = (nChannelNotFoundExceptionEvent) inboundEvent;
					ex = new nChannelNotFoundException(secEvent.getMessage());
					storeManager.getExceptionListener().processException(ex);
				}
			}
			}
		}
		// The exception event is returned only when every connection failed; a failure that maps
		// to no exception is passed back as received. Null replies are not
		// counted, so a mix of nulls and failures still falls through to a partial result.
		if(failedEventsCount == eventProcessor.getCountOfConnections()){
			// If no failure mapped to an exception, the last raw failed reply is returned as it
			// was received.
			if(ex == null)return failedEvent;
			return new nExceptionEvent(ex.getID(), ex.getMessage(), true);
		}
		// The merged window is ordered by connection, then by position within each connection's
		// reply.
		originalEvent.setWindow(eventToReturn.toArray(new nPublished[eventToReturn.size()]));
		originalEvent.setHasMore(hasMore);
		originalEvent.setWindowSize(windowSize);
		return originalEvent;
	}

}
