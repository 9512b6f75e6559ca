package com.zalvavio.nirvana.base.events;

/**
 * Asks the realm (id 36) to drop every request of this session still waiting for a reply, used when the session is paused. It has no fields beyond the request id.
 */
public class nCancelRequests extends nSynchronous
{
	/**
	 * Creates the request with a new request id
	 */
	public nCancelRequests()
	{
		// No performRead or performWrite override, so the wire form is exactly what nSynchronous
		// writes.
		super(nEventFactory.CLIENT_CANCEL_REQUESTS);
	}

	@Override
	public String getEventName()
	{
		return "Cancel Requests";
	}
}
