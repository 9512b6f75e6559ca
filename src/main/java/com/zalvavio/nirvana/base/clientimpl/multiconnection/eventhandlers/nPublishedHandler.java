/*
 * Publishes an event over exactly one connection, failing over to the next store when a send is
 * refused. processEventOutbound only wraps the event. processEventInbound asks the store group for
 * the next publish location and skips connections whose hidden store is null. It retargets the
 * event at the chosen store and writes it directly. Not-connected, paused and timed-out sessions
 * move on to the next store. If the attempts run out, the last such exception is reported and
 * returned.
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
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;

class nPublishedHandler extends EventHandler
{
	private final nStoreManagerImpl storeManager;

	/**
	 * @param eventProcessor
	 * @param storeManager
	 */
	nPublishedHandler(final EventProcessor eventProcessor,
			final nStoreManagerImpl storeManager)
	{
		// 9 is the event id of published events, and the handler casts its input to nPublished.
		super(9, eventProcessor);
		this.storeManager = storeManager;
	}

	@Override
	OutgoingEventMultiplexWrapper processEventOutbound(nEvent event)
	{
		// No sub-requests are built here, because all sending happens in processEventInbound.
		return new OutgoingEventMultiplexWrapper(Thread.currentThread(),
				(nPublished) event);
	}

	/**
	 * Process inbound for nPublished
	 * <p>
	 * This is different to to other event types as it should only have been
	 * published to one connection.
	 */
	@Override
	nEvent processEventInbound(
			OutgoingEventMultiplexWrapper outgoingEventMultiplexWrapper)
	{
		nPublished originalEvent = (nPublished) outgoingEventMultiplexWrapper
				.getOriginalEvent();
		final StoreGroup currentStoreGroup = storeManager
				.getStoreList(originalEvent.getChannelAttributesId());
		// idx is shared by both loops, so store allocations across all retries never exceed the
		// connection count.
		int idx = 0;
		nBaseClientException lastEx = null;
		int originalIdx;
		while (idx < eventProcessor.getCountOfConnections())
		{
			originalIdx = 0;
			nAbstractChannel storeToPublishTo = null;
			// The post-increment compares before incrementing. With 3 connections, a null store
			// from the first allocation and store A from the second, idx goes 0→1→2 and A is used.
			// If A then fails, one allocation remains.
			while (storeToPublishTo == null
					&& idx++ < eventProcessor.getCountOfConnections())
			{
				originalIdx = currentStoreGroup
						.allocateNextPublishRequestLocation();
				storeToPublishTo = currentStoreGroup.getHiddenStoreList()[originalIdx];
			}

			// This is reached when the remaining allocations all gave null stores. It throws even
			// if an earlier send already failed with a caught exception.
			if (storeToPublishTo == null)
			{
				HSLogger
						.println(
								fLogLevel.ERROR,
								"Unexpected state has occurred event not sent: could not find store with ID: "
										+ originalEvent
												.getChannelAttributesId());
				throw new IllegalStateException(
						"Unexpected state has occurred event not sent");
			}
			// re-map the store so we can attempt to send on all available
			// connections
			originalEvent.setChannelAttributesId(storeManager
					.getStoreManagerHelper().getAttributes(storeToPublishTo)
					.getUniqueId());
			try
			{
				// The first write that does not throw ends the search, and its reply is returned
				// unchanged.
				return storeManager
						.getStoreManagerHelper()
						.getBaseChannel(storeToPublishTo)
						.writeEvent(originalEvent);
			}
			catch (nSessionNotConnectedException | nSessionPausedException
					| nRequestTimedOutException e)
			{
				HSLogger
						.println(
								fLogLevel.DEBUG,
								"Exception while publishing event on channel: "
										+ storeToPublishTo.getStoreAttributes()
												.getName()
										+ " on connection: "
										+ ((ClientConnectionManager) eventProcessor
												.getClientConnectionsHidden()
												.get(originalIdx))
												.getSessionInfo());
				lastEx = e;
				// need to forward to different connection as that one has
				// failed.
			}
		}
		// if we get here ALL connections have failed for publish so report
		// the exception
		storeManager.getExceptionListener().processException(lastEx);
		return new nExceptionEvent(lastEx.getID(), lastEx.getMessage(), true);
	}
}
