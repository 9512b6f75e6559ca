/*
 * Serves a queue pop for one reader by delegating to that reader's consumer manager in the store
 * group. processEventOutbound asks the manager for the per-connection requests and wraps them with
 * the manager's own latch. processEventInbound reads the single result the manager collected
 * rather than the individual wrappers. A successful result is copied into the caller's event.
 * Security and exception replies are reported to the exception listener and returned instead.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.SynchronousConsumerOutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.SynchronousEventConsumerManager;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nSynchronousConsumerEventCallbackWrapper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nSecurityException;

class nPopQueueHandler extends EventHandler
{
	private final nStoreManagerImpl storeManager;

	/**
	 * @param eventProcessor
	 * @param storeManager
	 */
	nPopQueueHandler(final EventProcessor eventProcessor, 
					 final nStoreManagerImpl storeManager)
	{
		
		// 33 is the same id that processEventInbound treats as a successful pop reply.
		super(33, eventProcessor);
		this.storeManager = storeManager;
		
	}

	@Override
	OutgoingEventMultiplexWrapper processEventOutbound(nEvent event)
	{
		nPopQueue originalEvent = (nPopQueue) event;
		// Outbound and inbound look up the same consumer manager by channel attributes id and
		// reader unique ID, so they share its state between the two calls.
		final SynchronousEventConsumerManager consumerManager = storeManager
				.getStoreList(originalEvent.getChannelAttributesId())
				.getReaderEventConsumerManager(originalEvent.getReaderUniqueID());

		// The flag passed is true for any timeout other than -1L.
		final nSynchronousConsumerEventCallbackWrapper[] requestQueueEvents = consumerManager
				.requestQueueEvents(originalEvent,
						originalEvent.getTimeout() != -1L);
		// Unlike the peek handler, the latch comes from the consumer manager rather than being
		// created per call.
		return new SynchronousConsumerOutgoingEventMultiplexWrapper(
				Thread.currentThread(), (nPopQueue) event,
				requestQueueEvents, consumerManager, consumerManager.getCountDownLatch());
	}

	@Override
	nEvent processEventInbound(OutgoingEventMultiplexWrapper outgoingEventMultiplexWrapper)
	{
		nPopQueue originalEvent = (nPopQueue) outgoingEventMultiplexWrapper.getOriginalEvent();
		final nEvent event = storeManager.getStoreList(originalEvent.getChannelAttributesId())
				.getReaderEventConsumerManager(originalEvent.getReaderUniqueID()).getInboundEvent();
		//sometimes we might not receive all so we should return the original event without changing it, if that 
		//is correct. somthing to potentially consider
		if(event != null){
		if (event.getId() == 33)
		{
			nPopQueue inboundQueue = (nPopQueue) event;
			// Both the single event and the events list are copied from the reply.
			originalEvent.setEvent(inboundQueue.getEvent());
			originalEvent.setEvents(inboundQueue.getEvents());
		}
		else if (event.getId() == 40)
		{
			final nSecurity secEvent = (nSecurity) event;
			storeManager.getExceptionListener().processException(new nSecurityException(secEvent.getMessage()));
			return secEvent;
		}
		else if(event.getId() == 75){
			final nExceptionEvent ex = (nExceptionEvent) event;
			// The exception id and message carried by the reply are turned back into a client
			// exception for the listener.
			final nBaseClientException exception = nExceptionFactory.getException(ex.getExceptionId(), ex.getMessage());
			storeManager.getExceptionListener().processException(exception);
			return ex;
		}
		}
		return originalEvent;
	}

}
