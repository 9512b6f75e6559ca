package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Ping (id 39): the peer echoes the event back, so the time stamped at creation gives the round
 * trip time when the echo arrives.
 */
public class nPing extends nSynchronous
{
	/**
	 * Overwritten by performRead, so a received ping holds the sender's stamp, not the local
	 * creation time.
	 */
	private long mySentTime;

	/**
	 * Creates a ping stamped with the current time
	 */
	public nPing()
	{
		super(nEventFactory.PING);
		mySentTime = System.currentTimeMillis();
	}

	/**
	 * @return the time in milliseconds the ping was created
	 */
	public long getSentTime()
	{
		return mySentTime;
	}

	@Override
	public String getEventName()
	{
		return "Ping";
	}

	@Override
	protected void performRead(fEventInputStream in) throws IOException
	{
		super.performRead(in);
		// Read after the nSynchronous fields, in the same order performWrite writes them.
		mySentTime = in.readLong();
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		super.performWrite(out);
		out.writeLong(mySentTime);
	}
}
