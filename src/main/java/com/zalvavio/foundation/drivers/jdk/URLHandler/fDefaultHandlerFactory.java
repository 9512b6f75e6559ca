package com.zalvavio.foundation.drivers.jdk.URLHandler;

import java.io.IOException;

import javax.net.ssl.SSLSocketFactory;

/**
 * Makes java.net HTTP handlers, watched by fURLMonitorHandler so that a request blocked for
 * too long is aborted.
 */
public class fDefaultHandlerFactory implements fURLHandlerFactory
{
	public fURLHandler getHandler(fURL aURL, SSLSocketFactory anSSLFactory) throws IOException
	{
		// Every handler is wrapped in the monitor, which aborts requests that stay blocked too
		// long.
		return new fURLMonitorHandler(new fDefaultURLHandler(aURL.getURL(), anSSLFactory));
	}
}
