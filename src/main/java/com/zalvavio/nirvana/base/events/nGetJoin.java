package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nJoinInformation;

import java.io.IOException;

/**
 * Request (id 29) for the joins of a channel; the reply is the same event carrying one
 * nJoinInformation per join.
 */
public class nGetJoin extends nBaseUser
{
	/**
	 * Starts empty so a request writes a count of 0 and getInfo never returns null.
	 */
	private nJoinInformation[] myInfo = new nJoinInformation[0];

	/**
	 * Empty event, filled by reading
	 */
	public nGetJoin()
	{
		super(nEventFactory.USER_GET_JOIN);
	}

	/**
	 * @param attributes the channel whose joins are wanted
	 */
	public nGetJoin(nChannelAttributes attributes)
	{
		super(nEventFactory.USER_GET_JOIN, attributes);
	}

	/**
	 * @return the joins of the channel, never null
	 */
	public nJoinInformation[] getInfo()
	{
		return myInfo;
	}

	/**
	 * @param info the joins of the channel
	 */
	public void setInfo(nJoinInformation[] info)
	{
		myInfo = (info == null) ? new nJoinInformation[0] : info;
	}

	@Override
	public String getEventName()
	{
		return "Get Join";
	}

	@Override
	protected void performRead(fEventInputStream in) throws IOException
	{
		super.performRead(in);
		int count = in.readInt();
		// A negative count would make the array allocation throw NegativeArraySizeException. It is
		// reported as an IOException instead.
		if (count < 0)
		{
			throw new IOException("Invalid join count: " + count);
		}
		myInfo = new nJoinInformation[count];
		for (int i = 0; i < count; i++)
		{
			myInfo[i] = new nJoinInformation();
			myInfo[i].readExternal(in);
		}
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		super.performWrite(out);
		out.writeInt(myInfo.length);
		for (nJoinInformation info : myInfo)
		{
			// Every element must be non-null. setInfo replaces only a null array, not null
			// entries.
			info.writeExternal(out);
		}
	}
}
