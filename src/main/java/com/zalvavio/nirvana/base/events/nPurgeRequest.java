package com.zalvavio.nirvana.base.events;

import com.zalvavio.nirvana.base.nChannelAttributes;

/**
 * Request form (id 95) of a purge: the same fields as nPurge, answered by the realm, while nPurge
 * (id 4) is also what the realm pushes to tell subscribers about a purge.
 */
public class nPurgeRequest extends nPurge
{
	/**
	 * Empty event, filled by reading
	 */
	public nPurgeRequest()
	{
		super();
		// The nPurge constructor leaves the purge id, so it is replaced afterwards to send the
		// same fields as a request.
		setId(nEventFactory.PURGE_REQUEST);
	}

	/**
	 * @param attributes the channel to purge
	 * @param start the first event id to purge
	 * @param end the last event id to purge
	 * @param selector a filter selecting the events to purge, or null
	 * @param purgeJoins whether the purge is also applied through the channel's joins
	 */
	public nPurgeRequest(nChannelAttributes attributes, long start, long end, String selector, boolean purgeJoins)
	{
		super(attributes, start, end, selector, purgeJoins);
		// Same switch as the empty constructor; without it the event would go out as a plain
		// purge.
		setId(nEventFactory.PURGE_REQUEST);
	}

	@Override
	public String getEventName()
	{
		return "Purge Request";
	}
}
