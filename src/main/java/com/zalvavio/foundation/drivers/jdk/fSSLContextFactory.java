package com.zalvavio.foundation.drivers.jdk;

import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;

import java.io.IOException;

/**
 * Builds the SSL objects of a server interface from its SSL settings. Results are typed Object
 * so that JVM-specific implementations can return their own classes.
 */
public interface fSSLContextFactory
{
	/**
	 * @param aConfig the SSL settings
	 * @return an initialised javax.net.ssl.SSLContext
	 * @throws IOException if the stores cannot be loaded
	 */
	public Object getContext(fBaseSSLConfig aConfig) throws IOException;

	/**
	 * @param aConfig the SSL settings
	 * @return a javax.net.ssl.SSLEngine of a new context
	 * @throws IOException if the stores cannot be loaded
	 */
	public Object getSSLEngine(fBaseSSLConfig aConfig) throws IOException;

	/**
	 * @param aConfig the SSL settings
	 * @return the server socket factory of a new context
	 * @throws IOException if the stores cannot be loaded
	 */
	public Object getSSLSocketFactory(fBaseSSLConfig aConfig) throws IOException;
}
