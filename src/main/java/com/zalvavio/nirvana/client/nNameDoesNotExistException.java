package com.zalvavio.nirvana.client;

/**
 * Thrown when a name (durable, binding) is not bound.
 */
public class nNameDoesNotExistException extends nBaseClientException
{
	/**
	 * Creates the exception.
	 * @param msg the message describing the error
	 */
	public nNameDoesNotExistException(String msg)
	{
		// Passes code 14 with nNameDoesNotExist.
		super(msg, 14, nBaseClientException.nNameDoesNotExist);
	}
}
