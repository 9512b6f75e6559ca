package com.zalvavio.nirvana.client;

/**
 * Thrown when a name (durable, binding) is already bound.
 */
public class nNameAlreadyBoundException extends nBaseClientException
{
	/**
	 * Creates the exception.
	 * @param msg the message describing the error
	 */
	public nNameAlreadyBoundException(String msg)
	{
		// Passes code 13 with nNamedBound.
		super(msg, 13, nBaseClientException.nNamedBound);
	}
}
