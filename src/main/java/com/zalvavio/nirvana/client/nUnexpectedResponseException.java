package com.zalvavio.nirvana.client;

/**
 * Thrown when the realm answers a request with an event the client did not expect.
 */
public class nUnexpectedResponseException extends nBaseClientException
{
	/** Creates the exception with its default message. */
	public nUnexpectedResponseException()
	{
		// Delegates so the id and code are set in one place.
		this("Unexpected response received from the server");
	}

	/**
	 * Creates the exception.
	 * @param msg the message describing the error
	 */
	public nUnexpectedResponseException(String msg)
	{
		// Every constructor uses this same id and code.
		super(msg, 26, nBaseClientException.nUnexpected);
	}

	/**
	 * Creates the exception keeping its cause.
	 * @param msg the message describing the error
	 * @param cause the exception that led to this one
	 */
	public nUnexpectedResponseException(String msg, Throwable cause)
	{
		// Same id and code as the one-argument form; only the cause is added.
		super(msg, 26, nBaseClientException.nUnexpected, cause);
	}
}
