package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Request (id 67) for the realm's clock: the realm answers with the same event carrying its
 * current time in milliseconds.
 */
public class nClientHeartBeat extends nSynchronous
{
	private long myServerTime;

	/**
	 * Creates the request with a new request id
	 */
	public nClientHeartBeat()
	{
		super(nEventFactory.CLIENTHEARTBEAT);
	}

	/**
	 * Creates the reply to the given request
	 *
	 * @param requestId the id of the request answered
	 * @param serverTime the realm's time in milliseconds
	 */
	public nClientHeartBeat(int requestId, long serverTime)
	{
		super(nEventFactory.CLIENTHEARTBEAT, requestId);
		myServerTime = serverTime;
	}

	/**
	 * @return the realm's time in milliseconds, 0 in a request
	 */
	public long getServerTime()
	{
		return myServerTime;
	}

	@Override
	public String getEventName()
	{
		return "Client Heart Beat";
	}

	@Override
	protected void performRead(fEventInputStream in) throws IOException
	{
		super.performRead(in);
		// Read after the nSynchronous fields, in the same order performWrite uses.
		myServerTime = in.readLong();
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		super.performWrite(out);
		// A request also writes this long, as 0, so a request and its reply share one layout.
		out.writeLong(myServerTime);
	}
}
