package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

/**
 * Request (id 3) for the last event id allocated on a channel; the reply is the same event
 * carrying that id and the number of events the channel holds.
 */
public class nGetLastEID extends nBaseUser
{
	/**
	 * -1 means no id. A request sends -1 until the reply value is set.
	 */
	private long myEID = -1;

	private int myEventCount;

	/**
	 * Empty event, filled by reading
	 */
	public nGetLastEID()
	{
		super(nEventFactory.GET_LAST_EID);
	}

	/**
	 * @param attributes the channel asked about
	 */
	public nGetLastEID(nChannelAttributes attributes)
	{
		super(nEventFactory.GET_LAST_EID, attributes);
	}

	/**
	 * @return the last event id allocated, -1 if none
	 */
	public long getEID()
	{
		return myEID;
	}

	/**
	 * @param eid the last event id allocated
	 */
	public void setEID(long eid)
	{
		myEID = eid;
	}

	/**
	 * @return the number of events on the channel
	 */
	public int getEventCount()
	{
		return myEventCount;
	}

	/**
	 * @param count the number of events on the channel
	 */
	public void setEventCount(int count)
	{
		myEventCount = count;
	}

	@Override
	public String getEventName()
	{
		return "Get Last EID";
	}

	@Override
	protected void performRead(fEventInputStream in) throws IOException
	{
		super.performRead(in);
		myEID = in.readLong();
		// Read in the order written: the id as a long, then the count as an int.
		myEventCount = in.readInt();
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		super.performWrite(out);
		out.writeLong(myEID);
		out.writeInt(myEventCount);
	}
}
