package com.zalvavio.foundation.drivers.nio.handlers;

import com.zalvavio.foundation.drivers.nio.io.SelectorThread;

import java.nio.channels.SocketChannel;

/**
 * Makes the Channel (plain or SSL) that wraps an accepted or connected socket channel.
 */
public interface ChannelFactory
{
	/**
	 * @param aSelector the selector thread that watches the channel
	 * @param aChannel the connected socket channel
	 * @param aListener told of the channel's events
	 * @return the channel, not yet completed
	 * @throws Exception if the channel cannot be made
	 */
	public Channel createChannel(SelectorThread aSelector, SocketChannel aChannel, ChannelListener aListener) throws Exception;
}
