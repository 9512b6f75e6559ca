package com.zalvavio.foundation.drivers;

import java.util.Hashtable;

/**
 * Answers the HTTP status requests that reach an HTTP server driver.
 */
public interface fStatusHandler
{
	/**
	 * Handles one status request.
	 * @param aHeaders the request headers and parameters
	 * @param aDriver the driver to answer on
	 * @throws Exception if the request cannot be answered
	 */
	public void processRequest(Hashtable<String, Object> aHeaders, fDriver aDriver) throws Exception;
}
