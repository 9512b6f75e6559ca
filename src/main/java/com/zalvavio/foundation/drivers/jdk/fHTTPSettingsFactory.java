package com.zalvavio.foundation.drivers.jdk;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * JVM-specific HTTP settings: connection timeouts and the proxy to use for a URL.
 */
public interface fHTTPSettingsFactory
{
	/**
	 * Applies the timeouts to a connection.
	 * @param aConnection the connection
	 * @param aTimeoutMillis the timeout in milliseconds
	 */
	public void setParameters(HttpURLConnection aConnection, int aTimeoutMillis);

	/**
	 * @param aURL the URL to reach
	 * @return the proxy to go through, or null for a direct connection
	 */
	public fProxyInfo getProxyInfo(URL aURL);
}
