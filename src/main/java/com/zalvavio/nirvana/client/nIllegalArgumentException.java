package com.zalvavio.nirvana.client;

/**
 * Thrown when a value passed to the client API is not valid.
 */
public class nIllegalArgumentException extends nBaseClientException
{
	/**
	 * Creates the exception.
	 * @param msg the message describing the error
	 */
	public nIllegalArgumentException(String msg)
	{
		// Both constructors pass the same code 22 and constant, so the cause is the only
		// difference.
		super(msg, 22, nBaseClientException.nIllegalArgument);
	}

	/**
	 * Creates the exception keeping its cause.
	 * @param msg the message describing the error
	 * @param cause the exception that led to this one
	 */
	public nIllegalArgumentException(String msg, Throwable cause)
	{
		// Keeps the cause, which the one-argument form cannot.
		super(msg, 22, nBaseClientException.nIllegalArgument, cause);
	}
}
