package com.zalvavio.nirvana.client;

/**
 * Thrown when a request is made while the session has no connection to the realm.
 */
public class nSessionNotConnectedException extends nBaseClientException
{
	/** Creates the exception with its default message. */
	public nSessionNotConnectedException()
	{
		this("Session is not connected");
	}

	/**
	 * Creates the exception.
	 * @param msg the message describing the error
	 */
	public nSessionNotConnectedException(String msg)
	{
		// Both constructors use the same id and code, so adding a cause does not change how the
		// error is classified.
		super(msg, 24, nBaseClientException.sessionNotConnected);
	}

	/**
	 * Creates the exception keeping its cause.
	 * @param msg the message describing the error
	 * @param cause the exception that led to this one
	 */
	public nSessionNotConnectedException(String msg, Throwable cause)
	{
		// Same id and code as the one-argument form; only the cause is added.
		super(msg, 24, nBaseClientException.sessionNotConnected, cause);
	}
}
