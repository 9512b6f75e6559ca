/*
 * Sends a commit query only to the inner session that owns the transaction. The helper derives the
 * connection index from the public transaction id and builds that session's own id. Only that slot
 * of the array is filled, and the latch is 1. The inbound step recomputes the same index from the
 * original request and returns that slot's reply unchanged.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.base.events.nTXIsCommitted;

import java.util.concurrent.CountDownLatch;

/**
 * Asks the inner session a transaction belongs to whether it was committed, under that
 * session's own transaction id.
 */
class nTXIsCommittedHandler extends EventHandler
{
	private final TransactionalHandlerHelper myHelper;

	nTXIsCommittedHandler(EventProcessor eventProcessor, TransactionalHandlerHelper transactionalHandlerHelper)
	{
		super(19, eventProcessor);
		myHelper = transactionalHandlerHelper;
	}

	@Override
	OutgoingEventMultiplexWrapper processEventOutbound(nEvent originalEvent)
	{
		nTXIsCommitted request = (nTXIsCommitted) originalEvent;
		int target = myHelper.extractConnectionFromTransaction(request.getTXId());
		// Copies the TTL and the persistence flag so the inner request keeps the caller's
		// settings.
		nTXIsCommitted hidden = new nTXIsCommitted(myHelper.createTransactionalIdentifier(target, request.getTXId()));
		hidden.setTTL(request.getTTL());
		hidden.setPersistant(request.isPersistant());
		nSynchronousCallbackWrapper[] wrappers = new nSynchronousCallbackWrapper[eventProcessor.getCountOfConnections()];
		// target must be a valid connection index. Every other slot stays null.
		wrappers[target] = new nSynchronousCallbackWrapper(hidden);
		return new OutgoingEventMultiplexWrapper(Thread.currentThread(), request, wrappers, new CountDownLatch(1));
	}

	@Override
	nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper)
	{
		// The index is recomputed rather than stored, so extractConnectionFromTransaction must
		// give the same index for the same id on both steps.
		int target = myHelper.extractConnectionFromTransaction(((nTXIsCommitted) wrapper.getOriginalEvent()).getTXId());
		return ((nSynchronousCallbackWrapper) wrapper.getOutgoingEventWrappers()[target]).getInboundEvent();
	}
}
