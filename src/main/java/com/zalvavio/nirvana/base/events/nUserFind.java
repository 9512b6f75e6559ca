/*
 * Find-channel request sent as event 5, built from an nChannelAttributes through nBaseUser. It
 * adds no fields of its own. The handlers for versions 9 to 15 read and write nothing, so the wire
 * form is exactly the superclass's. Reading and writing still go through the version table used by
 * the other events.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

public class nUserFind extends nBaseUser
{
	private static nUserFindSerialization[] serialization = new nUserFindSerialization[nEventFactory.getSupportedVersionCount()];

	private static class Version5Protocol implements nUserFindSerialization
	{
		public void performRead(fEventInputStream in, nUserFind e) throws IOException
		{
			// Nothing here
		}

		public void performWrite(fEventOutputStream out, nUserFind e) throws IOException
		{
			// Nothing here
		}
	}

	static
	{
		for (int vId = 9; vId <= 15; vId++)
			serialization[nEventFactory.getVersionPosition(vId)] = new Version5Protocol();
	}

	private interface nUserFindSerialization extends nEventSerialization<nUserFind>
	{
	}

	/**
	 * Package-private, so only code in this package can create an empty instance for performRead
	 * to fill.
	 */
	nUserFind()
	{
		super(5);
	}

	public nUserFind(nChannelAttributes na)
	{
		super(5, na);
	}

	/**
	 * @see com.zalvavio.nirvana.base.events.nBaseUser#getEventName()
	 */
	@Override
	public String getEventName()
	{
		return "Find Channel";
	}

	@Override
	protected void performRead(fEventInputStream in) throws IOException
	{
		super.performRead(in);
		// The superclass read does all the work; the chosen handler reads no further bytes.
		serialization[nEventFactory.getVersionPosition(in.getFactory().getVersion())].performRead(in, this);
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		super.performWrite(out);
		serialization[nEventFactory.getVersionPosition(out.getFactory().getVersion())].performWrite(out, this);
	}
}
