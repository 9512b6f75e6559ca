package com.zalvavio.nirvana.base.events;

/**
 * Sent (id 41) to close the session; the realm answers with the same event before dropping the link. It has no fields beyond the request id.
 */
public class nServerDisconnect extends nSynchronous
{
	/**
	 * Creates the request with a new request id
	 */
	public nServerDisconnect()
	{
		super(nEventFactory.SERVER_DISCONNECT);
	}

	/**
	 * No read or write overrides, so the body is only the nSynchronous fields.
	 */
	@Override
	public String getEventName()
	{
		return "Server Disconnect";
	}
}
