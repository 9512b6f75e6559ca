package com.zalvavio.foundation.io;

import com.zalvavio.foundation.drivers.fDriverFactory;

/**
 * The fConnectionFactory interface should be implemented by all connection factory
 * implementations. fConnectionFactories establish the fConnection instances through 
 * which fBaseEvents will be sent and recieved. Depending on the version of the protocol
 * that the factory supports the type of connection returned may differ.
 * 
 *
 */

public interface fConnectionFactory {
	/**
	 * Establishes a connection using the given driver factory and event factory.
	 * @param driver the driver factory used to create the underlying driver
	 * @param baseFactory the event factory for the connection
	 * @param connectionType the type of connection being established
	 * @param useCompression if the connection should use compression
	 * @param socketBufferSize the size of the socket buffer to use
	 * @return the connection established
	 * @throws Exception if the connection cannot be established
	 */
    public fConnection establishConnection(fDriverFactory driver, fBaseEventFactory baseFactory,int connectionType,boolean useCompression,int socketBufferSize) throws Exception; 
}
