package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Multicast stream command (id 98) pushed by the realm for a resource (channel or data group):
 * OPEN gives the stream id and its settings so the client joins it, CLOSE leaves it, IN_SYNC
 * tells the client the stream now carries every event of the resource.
 */
public class nMulticastDetails extends nEvent
{
	/** Join the stream */
	public static final int OPEN = 1;

	/** Leave the stream */
	public static final int CLOSE = 2;

	/** The stream is in sync with the TCP delivery */
	public static final int IN_SYNC = 5;

	private int myCommand;

	private long myResourceId;

	private short myStreamId;

	private fMulticastConfig myConfig;

	/**
	 * Empty event, filled by reading
	 */
	public nMulticastDetails()
	{
		super(nEventFactory.MULTICAST_CONNECTION_DETAILS);
	}

	/**
	 * @param command OPEN, CLOSE or IN_SYNC
	 * @param resourceId the unique id of the channel or data group
	 * @param streamId the multicast stream id
	 * @param config the stream's settings, needed for OPEN only
	 */
	public nMulticastDetails(int command, long resourceId, short streamId, fMulticastConfig config)
	{
		this();
		myCommand = command;
		myResourceId = resourceId;
		myStreamId = streamId;
		// The config is kept for any command. On writing, only whether it is null decides if it is
		// sent.
		myConfig = config;
	}

	/**
	 * @return OPEN, CLOSE or IN_SYNC
	 */
	public int getCommand()
	{
		return myCommand;
	}

	/**
	 * @return the unique id of the channel or data group
	 */
	public long getResourceId()
	{
		return myResourceId;
	}

	/**
	 * @return the multicast stream id
	 */
	public short getStreamId()
	{
		return myStreamId;
	}

	/**
	 * @return the stream's settings, or null if none were sent
	 */
	public fMulticastConfig getConfig()
	{
		return myConfig;
	}

	@Override
	public String getEventName()
	{
		return "Multicast Details";
	}

	@Override
	protected void performRead(fEventInputStream in) throws IOException
	{
		myCommand = in.readInt();
		myResourceId = in.readLong();
		// The stream id is a short on the wire, so it must fit in 16 bits.
		myStreamId = in.readShort();
		// Cleared first so a reused event does not keep an earlier config when this one arrives
		// without one.
		myConfig = null;
		if (in.readBoolean())
		{
			myConfig = new fMulticastConfig();
			myConfig.readExternal(in);
		}
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		out.writeInt(myCommand);
		out.writeLong(myResourceId);
		out.writeShort(myStreamId);
		// A presence flag comes before the config, so CLOSE and IN_SYNC can go without one.
		out.writeBoolean(myConfig != null);
		if (myConfig != null)
		{
			myConfig.writeExternal(out);
		}
	}
}
