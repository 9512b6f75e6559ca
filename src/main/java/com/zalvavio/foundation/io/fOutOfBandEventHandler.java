package com.zalvavio.foundation.io;

import java.io.IOException;

/**
 * Handles an out-of-band request id read from a connection's event stream.
 */
public interface fOutOfBandEventHandler
{
	/**
	 * Reads and handles the request that follows the id on the connection
	 * @param aConnection the connection the id was read from
	 * @throws IOException if the request can not be read
	 */
	public void handleRequest(fConnection aConnection) throws IOException;
}
