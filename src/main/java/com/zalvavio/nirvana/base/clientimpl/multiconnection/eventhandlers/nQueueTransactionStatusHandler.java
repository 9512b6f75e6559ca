/*
 * Commits or rolls back consumed queue events across the hidden connections, choosing one of three
 * modes from the status event. With an explicit event-id sequence, each id is released from the
 * store group's mapping and settled on the connection it came from. A non-positive event id clears
 * all mappings and settles everything on each connected store. Any other id releases and settles
 * all mapped events up to it, connection by connection. Failures are logged, and the last one
 * becomes the returned exception event.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.HSLogger;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.StoreGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nIllegalStateException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;

class nQueueTransactionStatusHandler extends EventHandler
{
	private final nStoreManagerImpl storeManager;

	/**
	 * @param eventProcessor
	 * @param storeManager
	 */
	nQueueTransactionStatusHandler(
			final EventProcessor eventProcessor, 
			final nStoreManagerImpl storeManager)
	{
		// 90 is the event id of queue transaction status events, and the handler casts its input
		// to nQueueTransactionStatus.
		super(90, eventProcessor);
		this.storeManager = storeManager;
	}

	@Override
	OutgoingEventMultiplexWrapper processEventOutbound(nEvent event)
	{
		// No sub-requests are built here, because all channel calls happen in processEventInbound.
		return new OutgoingEventMultiplexWrapper(Thread.currentThread(), 
				(nQueueTransactionStatus) event);
	}

	@Override
	nEvent processEventInbound(OutgoingEventMultiplexWrapper outgoingEventMultiplexWrapper)
	{
		nQueueTransactionStatus originalEvent = (nQueueTransactionStatus) 
				outgoingEventMultiplexWrapper.getOriginalEvent();
		final StoreGroup currentStoreGroup = storeManager.getStoreList(originalEvent.getChannelAttributesId());
		nBaseClientException ex = null;
		if(originalEvent.commitEidSeq()){
			for (long eId : originalEvent.getEIDSequence())
			{
				try
				{
					// The mapping is released before the commit or rollback runs, so a failed call
					// does not restore it. Ids with no mapping return null and are skipped.
					final StoreGroup.EventGrouping allocatedEvent = currentStoreGroup.getAndReleaseEvent(eId);
					if(allocatedEvent != null){
					// The caller's event id is swapped for the connection's own hidden identifier,
					// and only that single event is settled.
					if(originalEvent.isCommitted())
						allocatedEvent.getEventChannel().commitOnlyTheseEvents(
								new long[]{allocatedEvent.getHiddenEventIdentifier()});
					else
						allocatedEvent.getEventChannel().rollbackOnlyTheseEvents(
								new long[]{allocatedEvent.getHiddenEventIdentifier()});
					}
						
				}
				catch (nSessionNotConnectedException | nSessionPausedException
						| nRequestTimedOutException | nIllegalStateException e)
				{
					HSLogger.println(fLogLevel.FATAL, 
							"Exception while processing event: " + originalEvent.getClass().getName() + " commitEidSeq: "
									+ originalEvent.commitEidSeq() + " exception message: " + e.getMessage(), e);
					ex = e;
					// The first failure stops the sequence, and the ids after it are left
					// unreleased in the mapping.
					break;
				}
			}
		}
		else if(originalEvent.getEid() <= 0L){
			// All mappings are dropped before any connection is contacted, regardless of whether
			// the calls below succeed.
			currentStoreGroup.clearEventMappings();
			for (int i = 0; i < eventProcessor.getCountOfConnections(); i++)
			{
				// Disconnected connections and connections with a null hidden store are skipped
				// without recording a failure.
				if(((ClientConnectionManager) eventProcessor.getClientConnectionsHidden().get(i)).isConnected()){
					final nAbstractChannel storeToSendTo = currentStoreGroup.getHiddenStoreList()[i];
					if(storeToSendTo != null){
						try
						{
							if(originalEvent.isCommitted())
								storeManager.getStoreManagerHelper().getBaseChannel(storeToSendTo).
									commitAllEventsUpToAndIncluding(originalEvent.getEid());
							else
								storeManager.getStoreManagerHelper().getBaseChannel(storeToSendTo).
								rollbackAllEventsUpToAndIncluding(originalEvent.getEid());
						}
						catch (nSessionNotConnectedException | nSessionPausedException
								| nRequestTimedOutException | nIllegalStateException e)
						{
							HSLogger.println(fLogLevel.FATAL, 
									"Exception while processing event: " + originalEvent.getClass().getName() + " commitEidSeq: "
										+ originalEvent.commitEidSeq() + " exception message: " + e.getMessage(), e);
							ex = e;
							// Stores on later connections are still handled after a failure.
							continue;
						}


					}
				}
			}
		}
		else{
			// This releases every mapped event at or below the given id and returns one grouping
			// per connection, read by connection index below.
			final StoreGroup.EventGrouping[] allocatedEvents = currentStoreGroup.getAndReleaseEventEqualAndLesser(originalEvent.getEid());
			if(allocatedEvents != null){
				for (int i = 0; i < eventProcessor.getCountOfConnections(); i++)
				{
					if(allocatedEvents[i]!= null){
						try
						{
							if(originalEvent.isCommitted())
								allocatedEvents[i].getEventChannel().commitAllEventsUpToAndIncluding(allocatedEvents[i].getHiddenEventIdentifier());
							else
								allocatedEvents[i].getEventChannel().rollbackAllEventsUpToAndIncluding(allocatedEvents[i].getHiddenEventIdentifier());
						}
						catch (nSessionNotConnectedException | nSessionPausedException
								| nRequestTimedOutException | nIllegalStateException e)
						{
							HSLogger.println(fLogLevel.FATAL, 
									"Exception while processing event: " + originalEvent.getClass().getName() + " commitEidSeq: "
										+ originalEvent.commitEidSeq() + " exception message: " + e.getMessage(), e);
							ex = e;
							continue;
						}
						
					}
				}
			}
		}
		// In the last two modes, later failures overwrite earlier ones, so only the final
		// exception's id and message are returned.
		if(ex != null)
			return new nExceptionEvent(ex.getID(), "Exception while processing event: " + originalEvent.getClass().getName() + " commitEidSeq: "
					+ originalEvent.commitEidSeq() + " exception message: " + ex.getMessage(), true);
		// On success, the caller's event is returned unmodified.
		return outgoingEventMultiplexWrapper.getOriginalEvent();
	}

}
