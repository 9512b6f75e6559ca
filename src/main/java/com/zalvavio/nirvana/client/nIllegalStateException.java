package com.zalvavio.nirvana.client;

/**
 * Thrown when an object is used in a state that does not allow the operation, e.g. once closed.
 */
public class nIllegalStateException extends nBaseClientException
{
	/**
	 * Creates the exception.
	 * @param msg the message describing the error
	 */
	public nIllegalStateException(String msg)
	{
		// Passes code 29 with nIllegalState.
		super(msg, 29, nBaseClientException.nIllegalState);
	}
}
