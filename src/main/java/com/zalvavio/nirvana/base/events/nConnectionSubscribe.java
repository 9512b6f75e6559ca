package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

/**
 * Request (id 21) to start or stop receiving nConnectionUpdate events for a channel; a channel
 * unique id of -1 selects the realm wide connection stream.
 */
public class nConnectionSubscribe extends nBaseUser
{
	private boolean isSubscribe;

	/**
	 * Empty event, filled by reading
	 */
	public nConnectionSubscribe()
	{
		// isSubscribe stays false until performRead sets it.
		super(nEventFactory.USER_CONNECTION_REQUEST);
	}

	/**
	 * @param attributes the channel whose connections are watched
	 * @param subscribe true to start, false to stop the updates
	 */
	public nConnectionSubscribe(nChannelAttributes attributes, boolean subscribe)
	{
		super(nEventFactory.USER_CONNECTION_REQUEST, attributes);
		isSubscribe = subscribe;
	}

	/**
	 * @return true to start, false to stop the updates
	 */
	public boolean isSubscribe()
	{
		return isSubscribe;
	}

	@Override
	public String getEventName()
	{
		return "Connection Subscribe";
	}

	@Override
	protected void performRead(fEventInputStream in) throws IOException
	{
		super.performRead(in);
		// The flag follows the nBaseUser fields. Read and write must keep this order or the stream
		// goes out of step.
		isSubscribe = in.readBoolean();
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		super.performWrite(out);
		out.writeBoolean(isSubscribe);
	}
}
