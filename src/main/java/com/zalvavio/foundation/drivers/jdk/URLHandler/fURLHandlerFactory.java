package com.zalvavio.foundation.drivers.jdk.URLHandler;

import java.io.IOException;

import javax.net.ssl.SSLSocketFactory;

/**
 * Makes the URL handlers of the HTTP client driver.
 */
public interface fURLHandlerFactory
{
	/**
	 * @param aURL the URL to request
	 * @param anSSLFactory the socket factory of HTTPS requests, or null for the default
	 * @return a handler, not yet connected
	 * @throws IOException if the connection cannot be made
	 */
	public fURLHandler getHandler(fURL aURL, SSLSocketFactory anSSLFactory) throws IOException;
}
