/*
 * Makes Channel objects that read and write the socket directly, with no encryption, for code that
 * takes any ChannelFactory.
 */
package com.zalvavio.foundation.drivers.nio.handlers;

import com.zalvavio.foundation.drivers.nio.io.SelectorThread;

import java.nio.channels.SocketChannel;

/**
 * Makes plain (unencrypted) channels.
 */
public class PlainChannelFactory implements ChannelFactory
{
	/**
	 * Returns the channel unregistered; the caller must call complete, as PacketChannel does,
	 * before any read or write interest takes effect.
	 */
	public Channel createChannel(SelectorThread aSelector, SocketChannel aChannel, ChannelListener aListener) throws Exception
	{
		return new Channel(aSelector, aChannel, aListener);
	}
}
