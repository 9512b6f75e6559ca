package com.zalvavio.nirvana.base.events;

import com.zalvavio.nirvana.base.nChannelAttributes;

/**
 * Request (id 2) to delete a channel or queue; the realm echoes it on success and pushes it to
 * admin sessions. It adds no fields beyond nBaseUser.
 */
public class nDeleteChannel extends nBaseUser
{
	/**
	 * Empty event, filled by reading
	 */
	public nDeleteChannel()
	{
		super(nEventFactory.DEL_CHANNEL);
	}

	/**
	 * @param attributes the store to delete
	 */
	public nDeleteChannel(nChannelAttributes attributes)
	{
		// The store is named only by what nBaseUser holds. This class adds nothing to the wire
		// form.
		super(nEventFactory.DEL_CHANNEL, attributes);
	}

	@Override
	public String getEventName()
	{
		return "Delete Channel";
	}
}
