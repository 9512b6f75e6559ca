package com.zalvavio.foundation.io;

/**
 * Called when a connection that was backed up can take writes again.
 */
public interface fReconnectionHandler
{
	/**
	 * @param aConnection the connection that can take writes again
	 */
	public void reconnect(fConnection aConnection);
}
