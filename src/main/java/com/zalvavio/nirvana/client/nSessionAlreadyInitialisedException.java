package com.zalvavio.nirvana.client;

/**
 * Thrown when init is called on a session that is already initialised.
 */
public class nSessionAlreadyInitialisedException extends nBaseClientException
{
	/**
	 * Creates the exception.
	 * @param msg the message describing the error
	 */
	public nSessionAlreadyInitialisedException(String msg)
	{
		// The id and error code are fixed here, so every repeated init carries the same pair.
		super(msg, 28, nBaseClientException.nSessionAlreadyInitialised);
	}
}
