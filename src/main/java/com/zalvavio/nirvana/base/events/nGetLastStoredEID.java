package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

/**
 * Request (id 7) for the last event id a channel has persisted; the reply is the same event
 * carrying that id.
 */
public class nGetLastStoredEID extends nBaseUser
{
	/**
	 * -1 means nothing persisted, and a request sends this value before it is filled.
	 */
	private long myEID = -1;

	/**
	 * Empty event, filled by reading
	 */
	public nGetLastStoredEID()
	{
		super(nEventFactory.GET_LAST_STORED_EID);
	}

	/**
	 * @param attributes the channel asked about
	 */
	public nGetLastStoredEID(nChannelAttributes attributes)
	{
		super(nEventFactory.GET_LAST_STORED_EID, attributes);
	}

	/**
	 * @return the last persisted event id, -1 if none
	 */
	public long getEID()
	{
		return myEID;
	}

	/**
	 * @param eid the last persisted event id
	 */
	public void setEID(long eid)
	{
		myEID = eid;
	}

	@Override
	public String getEventName()
	{
		return "Get Last Stored EID";
	}

	@Override
	protected void performRead(fEventInputStream in) throws IOException
	{
		super.performRead(in);
		// Mirrors performWrite: one long after the nBaseUser fields.
		myEID = in.readLong();
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		super.performWrite(out);
		out.writeLong(myEID);
	}
}
