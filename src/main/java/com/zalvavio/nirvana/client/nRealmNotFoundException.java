package com.zalvavio.nirvana.client;

/**
 * Thrown when the named realm is not known.
 */
public class nRealmNotFoundException extends nBaseClientException
{
	/**
	 * Creates the exception.
	 * @param msg the message describing the error
	 */
	public nRealmNotFoundException(String msg)
	{
		// Passes code 5 with nRealmNotFound.
		super(msg, 5, nBaseClientException.nRealmNotFound);
	}
}
