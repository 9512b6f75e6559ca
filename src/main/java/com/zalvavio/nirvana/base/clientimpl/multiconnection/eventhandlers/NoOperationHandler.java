package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.HSLogger;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;

/**
 * Handles every event id without a handler of its own: the event goes unchanged to every
 * connected inner session, and the first reply of the request's own type (else the first reply)
 * is returned. When built for a developers build each such event is logged, to spot events that
 * need a handler.
 */
class NoOperationHandler extends EventHandler
{
	private final boolean isLogged;

	NoOperationHandler(int eventID, EventProcessor eventProcessor, boolean logUnhandled)
	{
		super(eventID, eventProcessor);
		isLogged = logUnhandled;
	}

	@Override
	OutgoingEventMultiplexWrapper processEventOutbound(nEvent originalEvent)
	{
		if (isLogged)
		{
			HSLogger.println(fLogLevel.DEBUG, "No handler for event " + originalEvent.getClass().getSimpleName() + ", sent to every connection");
		}
		return broadcast(eventProcessor, originalEvent);
	}

	@Override
	nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper)
	{
		return firstResponse(wrapper);
	}

	/**
	 * Sends an event unchanged to every connected inner session.
	 */
	static OutgoingEventMultiplexWrapper broadcast(EventProcessor processor, nEvent event)
	{
		// A request expecting a reply goes whole to the wrapper with the processor. Only events
		// without a reply get the per-connection array built below.
		if (event instanceof nSynchronous)
		{
			return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nSynchronous) event, processor);
		}
		// One slot per inner connection, by index. A disconnected connection's slot stays null, so
		// that connection gets no copy.
		nEvent[] events = new nEvent[processor.getCountOfConnections()];
		for (int i = 0; i < events.length; i++)
		{
			if (((ClientConnectionManager) processor.getClientConnectionsHidden().get(i)).isConnected())
			{
				events[i] = event;
			}
		}
		return new OutgoingEventMultiplexWrapper(Thread.currentThread(), event, events);
	}

	/**
	 * @return the first reply with the id of the original event, else the first reply, else the
	 *         original event (which has no reply)
	 */
	static nEvent firstResponse(OutgoingEventMultiplexWrapper wrapper)
	{
		nEvent other = null;
		// Only callback wrappers carry replies. A null reply leaves the fallback null, so a
		// connection that never answered changes nothing.
		for (nEvent sent : wrapper.getOutgoingEventWrappers())
		{
			if (sent instanceof nSynchronousCallbackWrapper)
			{
				nEvent reply = ((nSynchronousCallbackWrapper) sent).getInboundEvent();
				// A reply with the request's own id wins even when a reply with another id sits in
				// an earlier slot.
				if (reply != null && reply.getId() == wrapper.getOriginalEvent().getId())
				{
					return reply;
				}
				if (other == null)
				{
					other = reply;
				}
			}
		}
		// When no connection answered, the request itself is returned.
		return (other != null) ? other : wrapper.getOriginalEvent();
	}
}
