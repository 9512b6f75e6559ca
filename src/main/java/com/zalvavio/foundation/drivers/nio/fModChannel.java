package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.drivers.nio.io.SelectorThread;
import com.zalvavio.foundation.fConstants;

import java.io.IOException;
import java.nio.channels.SelectableChannel;

/**
 * A change of a channel's interest ops, queued by other threads and run on the selector thread.
 */
public class fModChannel implements Runnable
{
	private final SelectorThread mySelector;
	private final SelectableChannel myChannel;
	private final int myOps;
	private final boolean isRegister;

	/**
	 * @param aSelector the selector thread the channel is registered with
	 * @param aChannel the channel
	 * @param anOps the SelectionKey ops to change
	 * @param aRegister true to add the ops, false to remove them
	 */
	public fModChannel(SelectorThread aSelector, SelectableChannel aChannel, int anOps, boolean aRegister)
	{
		mySelector = aSelector;
		myChannel = aChannel;
		myOps = anOps;
		isRegister = aRegister;
	}

	/**
	 * Applies the change; called on the selector thread.
	 */
	public void run()
	{
		if (isRegister)
		{
			try
			{
				mySelector.RegisterImmediateChannelInterest(myChannel, myOps);
			}
			catch (IOException e)
			{
				fConstants.logger.debug(e);
			}
		}
		else
		{
			mySelector.UnRegisterImmediateChannelInterest(myChannel, myOps);
		}
	}
}
