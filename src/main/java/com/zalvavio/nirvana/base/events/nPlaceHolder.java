package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

/**
 * Event without content (id 115) that takes a slot in an event stream without carrying data.
 */
public class nPlaceHolder extends nEvent
{
	/**
	 * Creates the place holder
	 */
	public nPlaceHolder()
	{
		super(nEventFactory.PLACE_HOLDER);
	}

	@Override
	public String getEventName()
	{
		return "Place Holder";
	}

	/**
	 * The body is empty both ways, so nothing after the event id belongs to this event.
	 */
	@Override
	protected void performRead(fEventInputStream in)
	{
	}

	@Override
	protected void performWrite(fEventOutputStream out)
	{
	}
}
