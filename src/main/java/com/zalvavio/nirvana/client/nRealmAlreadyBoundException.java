package com.zalvavio.nirvana.client;

/**
 * Thrown when a realm is already bound to the name space.
 */
public class nRealmAlreadyBoundException extends nBaseClientException
{
	/**
	 * Creates the exception.
	 * @param msg the message describing the error
	 */
	public nRealmAlreadyBoundException(String msg)
	{
		// Passes code 3 with nRealmAlreadyBound.
		super(msg, 3, nBaseClientException.nRealmAlreadyBound);
	}
}
