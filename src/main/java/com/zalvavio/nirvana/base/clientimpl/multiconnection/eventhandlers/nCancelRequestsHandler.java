package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nEvent;

/**
 * Cancels the waiting requests of every inner session (sent while paused too).
 */
class nCancelRequestsHandler extends EventHandler
{
	nCancelRequestsHandler(EventProcessor eventProcessor)
	{
		super(36, eventProcessor);
	}

	@Override
	OutgoingEventMultiplexWrapper processEventOutbound(nEvent originalEvent)
	{
		return NoOperationHandler.broadcast(eventProcessor, originalEvent);
	}

	@Override
	nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper)
	{
		return NoOperationHandler.firstResponse(wrapper);
	}
}
