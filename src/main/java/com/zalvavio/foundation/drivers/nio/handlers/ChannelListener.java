package com.zalvavio.foundation.drivers.nio.handlers;

/**
 * Told by a Channel of its selector events.
 */
public interface ChannelListener
{
	/** The channel has data to read. */
	public void handleRead();

	/**
	 * The channel can take more data.
	 * @param onCallersThread true if called from a writing thread rather than the selector
	 */
	public void handleWrite(boolean onCallersThread);

	/** The channel has closed. */
	public void handleClose();
}
