package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.events.nEvent;

/**
 * Fills every event id that has no handler of its own: the events are dropped, and logged when
 * the dispatcher was built for a developers build.
 */
public class NoOperationHandler extends ClientEventHandler
{
	private final boolean isLogged;

	/**
	 * @param eventId the event id this handler fills
	 * @param clientEventDispatcher the dispatcher it registers with
	 * @param logDropped true to log every dropped event
	 */
	public NoOperationHandler(int eventId, ClientEventDispatcher clientEventDispatcher, boolean logDropped)
	{
		super(eventId, clientEventDispatcher);
		isLogged = logDropped;
	}

	@Override
	protected void handleServerOriginatingEvent(nEvent evt)
	{
		// Without logging, the event is ignored: nothing is replied to or passed on.
		if (isLogged)
		{
			// Both the id and the class name are logged, so an unhandled id can be matched to its
			// event type.
			Constants.logger.debug("No handler for event " + evt.getId() + " (" + evt.getClass().getSimpleName() + "), dropped");
		}
	}
}
