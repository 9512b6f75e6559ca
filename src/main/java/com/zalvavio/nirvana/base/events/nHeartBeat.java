package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Keep-alive (id 65) sent by either side when the link is idle. It carries the sender's current,
 * minimum and maximum response times of the connection in milliseconds.
 */
public class nHeartBeat extends nEvent
{
	private int myCurrentResponseTime;

	private int myMinResponseTime;

	private int myMaxResponseTime;

	/**
	 * Heartbeat without response times, also used for reading
	 */
	public nHeartBeat()
	{
		// The response times stay 0 here, so the receiver reads them the same as real readings of
		// 0 ms.
		super(nEventFactory.HEARTBEAT);
	}

	/**
	 * Heartbeat carrying the connection's response times
	 *
	 * @param current the current response time
	 * @param min the minimum response time
	 * @param max the maximum response time
	 */
	public nHeartBeat(int current, int min, int max)
	{
		this();
		myCurrentResponseTime = current;
		myMinResponseTime = min;
		myMaxResponseTime = max;
	}

	/**
	 * @return the current response time
	 */
	public int getCurrentResponseTime()
	{
		return myCurrentResponseTime;
	}

	/**
	 * @return the minimum response time
	 */
	public int getMinResponseTime()
	{
		return myMinResponseTime;
	}

	/**
	 * @return the maximum response time
	 */
	public int getMaxResponseTime()
	{
		return myMaxResponseTime;
	}

	@Override
	public String getEventName()
	{
		return "Heart Beat";
	}

	@Override
	protected void performRead(fEventInputStream in) throws IOException
	{
		// No super call. The body is exactly three ints, in the order current, min, max that
		// performWrite uses.
		myCurrentResponseTime = in.readInt();
		myMinResponseTime = in.readInt();
		myMaxResponseTime = in.readInt();
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		out.writeInt(myCurrentResponseTime);
		out.writeInt(myMinResponseTime);
		out.writeInt(myMaxResponseTime);
	}
}
