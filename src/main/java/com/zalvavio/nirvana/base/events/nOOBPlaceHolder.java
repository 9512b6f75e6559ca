package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

/**
 * Returned by nEventFactory.read when the indicator read was consumed by an out of band handler
 * or the switch to multiplexing, so the caller gets an event rather than null. It never travels
 * on the wire (its id, OOB_PLACEHOLDER, lies outside the factory's range).
 */
public class nOOBPlaceHolder extends nEvent
{
	/**
	 * Creates the place holder
	 */
	public nOOBPlaceHolder()
	{
		super(nEventFactory.OOB_PLACEHOLDER);
	}

	@Override
	public String getEventName()
	{
		return "Out of Band Place Holder";
	}

	/**
	 * Empty bodies: the place holder never travels on the wire, so it has nothing to encode.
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
