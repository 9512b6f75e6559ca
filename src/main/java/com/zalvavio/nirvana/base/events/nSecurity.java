package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Reply (id 40) refusing a request for lack of permission; also pushed by the server. It carries
 * the request id it answers and the reason.
 */
public class nSecurity extends nSynchronous
{
	private String myMessage;

	/**
	 * Empty event, filled by reading
	 */
	public nSecurity()
	{
		// Request id 0 and a null message until performRead fills both from the stream.
		super(nEventFactory.SECURITY_EXCEPTION, 0);
	}

	/**
	 * Security refusal for the given request
	 *
	 * @param requestId the id of the refused request
	 * @param message the reason
	 */
	public nSecurity(int requestId, String message)
	{
		super(nEventFactory.SECURITY_EXCEPTION, requestId);
		myMessage = message;
	}

	/**
	 * @return the reason for the refusal
	 */
	public String getMessage()
	{
		return myMessage;
	}

	@Override
	public String getEventName()
	{
		return "Security Exception";
	}

	@Override
	public String toString()
	{
		// A null message prints as "null".
		return super.toString() + " " + myMessage;
	}

	@Override
	protected void performRead(fEventInputStream in) throws IOException
	{
		super.performRead(in);
		// Read after the nSynchronous fields, mirroring performWrite.
		myMessage = in.readString();
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		super.performWrite(out);
		out.writeString(myMessage);
	}
}
