package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Flow control for a channel subscription (id 22): state 0 stops the flow of events, 1 restarts
 * it. The client sends it when its queue fills and drains; the realm sends it to make the client
 * resubscribe from its last received event.
 */
public class nFlowControl extends nEvent
{
	/** Stops the flow */
	public static final byte FLOW_OFF = 0;

	/** Restarts the flow */
	public static final byte FLOW_ON = 1;

	private long myChannelId;

	private byte myState;

	/**
	 * Empty event, filled by reading
	 */
	public nFlowControl()
	{
		super(nEventFactory.USER_FLOW_CONTROL);
	}

	/**
	 * @param channelId the unique id of the channel
	 * @param state FLOW_OFF or FLOW_ON
	 */
	public nFlowControl(long channelId, byte state)
	{
		this();
		myChannelId = channelId;
		// The state is stored unchecked. A byte other than FLOW_OFF or FLOW_ON is sent as is.
		myState = state;
	}

	/**
	 * @return the unique id of the channel
	 */
	public long getChannelId()
	{
		return myChannelId;
	}

	/**
	 * @return FLOW_OFF or FLOW_ON
	 */
	public byte getState()
	{
		return myState;
	}

	@Override
	public String getEventName()
	{
		return "Flow Control";
	}

	@Override
	protected void performRead(fEventInputStream in) throws IOException
	{
		// Unlike the nSynchronous events there is no super call. The body is only the channel id
		// followed by the state byte.
		myChannelId = in.readLong();
		myState = in.readByte();
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		out.writeLong(myChannelId);
		out.writeByte(myState);
	}
}
