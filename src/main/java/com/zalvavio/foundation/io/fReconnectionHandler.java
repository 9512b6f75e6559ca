package com.zalvavio.foundation.io;

import java.io.IOException;

/**
 * Called when a connection that was backed up can take writes again.
 */
public interface fReconnectionHandler
{
	/**
	 * @param aConnection the connection that can take writes again
	 * @throws IOException if the handler fails
	 */
	public void reconnect(fConnection aConnection) throws IOException;
}
