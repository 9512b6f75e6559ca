package com.zalvavio.foundation.io;

/**
 * Receives the events read from a connection and is told when it closes.
 */
public interface fConnectionHandler
{
	/**
	 * Called when the connection has closed
	 */
	public void closeHandler();

	/**
	 * Called for each event read from the connection
	 * @param event the event read
	 */
	public void readEventHandler(fBaseEvent event);

	/**
	 * @return a readable name of this handler
	 */
	public String getName();

	/**
	 * @return true if this handler wants a dedicated (spinning) read handler
	 */
	@Deprecated
	public boolean requestPriorityRead();
}
