package com.zalvavio.foundation.drivers.nio.handlers;

import java.nio.ByteBuffer;

/**
 * Told by a PacketChannel of arriving data, sent buffers and failures.
 */
public interface PacketChannelListener
{
	/**
	 * Data can be read from the channel.
	 * @param aSender the channel
	 * @param aBuffer the data, or null if it is left in the channel to be read
	 * @return true if a reader was told
	 */
	public boolean packetArrived(PacketChannel aSender, ByteBuffer aBuffer);

	/**
	 * A buffer has been sent completely and may be reused.
	 * @param aSender the channel
	 * @param aBuffer the buffer
	 */
	public void packetSent(PacketChannel aSender, ByteBuffer aBuffer);

	/**
	 * Sending or reading failed.
	 * @param aSender the channel
	 * @param anException the failure
	 */
	public void socketException(PacketChannel aSender, Exception anException);

	/** The channel has closed. */
	public void channelClosed();
}
