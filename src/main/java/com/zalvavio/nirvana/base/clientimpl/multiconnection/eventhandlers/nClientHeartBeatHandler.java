package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nEvent;

/**
 * Sends a client heart beat to every inner session and returns the first answer, which carries the server time.
 */
class nClientHeartBeatHandler extends EventHandler
{
	nClientHeartBeatHandler(EventProcessor eventProcessor)
	{
		super(67, eventProcessor);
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
