package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nEvent;

/**
 * Tells every inner session's realm that the session is closing.
 */
class nServerDisconnectHandler extends EventHandler
{
	nServerDisconnectHandler(EventProcessor eventProcessor)
	{
		super(41, eventProcessor);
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
