package com.zalvavio.nirvana.client;

/**
 * Thrown when a realm cannot be removed because it is in use.
 */
public class nRealmInUseException extends nBaseClientException
{
	/**
	 * Creates the exception.
	 * @param msg the message describing the error
	 */
	public nRealmInUseException(String msg)
	{
		// Passes code 16 with nRealmInUse.
		super(msg, 16, nBaseClientException.nRealmInUse);
	}
}
