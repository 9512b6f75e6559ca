package com.zalvavio.nirvana.client;

/**
 * Thrown when a request exceeds a limit set on the realm or the store.
 */
public class nExceededLimitException extends nBaseClientException
{
	/**
	 * Creates the exception.
	 * @param msg the message describing the error
	 */
	public nExceededLimitException(String msg)
	{
		// Passes code 9 with nExceededLimit.
		super(msg, 9, nBaseClientException.nExceededLimit);
	}
}
