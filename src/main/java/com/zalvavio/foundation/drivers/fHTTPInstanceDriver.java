package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.drivers.http.fHTTPDriver;
import com.zalvavio.foundation.drivers.http.fHTTPHeader;
import com.zalvavio.foundation.security.fLoginContext;

import java.io.IOException;
import java.io.InputStream;

/**
 * A session of an HTTP server driver: one logical connection kept across several HTTP requests
 * and found again by its session key.
 */
public abstract class fHTTPInstanceDriver extends fDriver
{
	/**
	 * @param aContext the login context of the session
	 */
	public fHTTPInstanceDriver(fLoginContext aContext)
	{
		// Only hands the login context to fDriver; the session key, cookie and request bodies are
		// left to the subclass.
		super(aContext);
	}

	/**
	 * @return the session key (the cookie as a long)
	 */
	public abstract long getKey();

	/**
	 * @return the session cookie
	 */
	public abstract byte[] getCookieAsBytes();

	/**
	 * Passes the body of one request to the session.
	 * @param aInStream the stream the body is read from
	 * @param aDriver the HTTP driver the request arrived on
	 * @param aHeader the parsed request header
	 * @return true if the data was accepted
	 * @throws IOException if reading the body fails
	 */
	public abstract boolean pushData(InputStream aInStream, fHTTPDriver aDriver, fHTTPHeader aHeader) throws IOException;
}
