package com.zalvavio.foundation.drivers.jdk.URLHandler;

import java.net.URL;

/**
 * The URL a handler factory makes a handler for.
 */
public class fURL
{
	/**
	 * The field is final, so a factory always sees the URL given at construction.
	 */
	private final URL myURL;

	/**
	 * @param aURL the URL
	 */
	public fURL(URL aURL)
	{
		myURL = aURL;
	}

	/** @return the URL */
	public URL getURL()
	{
		return myURL;
	}
}
