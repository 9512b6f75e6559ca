/*
 * Sums the queue details from every inner session. The request is broadcast unchanged, and each
 * nGetDetails reply is added field by field into the original request, which is returned. If no
 * such reply arrives, the first reply, or else the request itself, is returned.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nGetDetails;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;

/**
 * Asks every inner session for the details of a queue and adds them up: the public queue holds
 * the events and readers of all its inner queues.
 */
class nQueueDetailsHandler extends EventHandler
{
	nQueueDetailsHandler(EventProcessor eventProcessor)
	{
		super(34, eventProcessor);
	}

	@Override
	OutgoingEventMultiplexWrapper processEventOutbound(nEvent originalEvent)
	{
		return NoOperationHandler.broadcast(eventProcessor, originalEvent);
	}

	@Override
	nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper)
	{
		// For example, two replies with 10 and 5 events and 1 and 2 readers give 15 events and 3
		// readers. Memory sizes add up the same way.
		long events = 0;
		long memory = 0;
		int readers = 0;
		boolean found = false;
		for (nEvent sent : wrapper.getOutgoingEventWrappers())
		{
			// Slots that are not callback wrappers, or that have no reply, count as null and are
			// skipped.
			nEvent reply = (sent instanceof nSynchronousCallbackWrapper) ? ((nSynchronousCallbackWrapper) sent).getInboundEvent() : null;
			if (reply instanceof nGetDetails)
			{
				nGetDetails d = (nGetDetails) reply;
				events += d.getNoOfEvents();
				memory += d.getTotalMemorySize();
				readers += d.getNoOfReaders();
				found = true;
			}
		}
		if (!found)
		{
			return NoOperationHandler.firstResponse(wrapper);
		}
		nGetDetails result = (nGetDetails) wrapper.getOriginalEvent();
		result.setDetails(events, memory, readers);
		return result;
	}
}
