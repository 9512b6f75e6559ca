package com.zalvavio.nirvana.client;

/**
 * Thrown when a request is made while the session is paused.
 */
public class nSessionPausedException extends nBaseClientException
{
	/**
	 * Creates the exception.
	 * @param msg the message describing the error
	 */
	public nSessionPausedException(String msg)
	{
		// The id and code are fixed here for a paused session.
		super(msg, 23, nBaseClientException.sessionPaused);
	}

	/**
	 * For subclasses that carry their own id and error code.
	 */
	protected nSessionPausedException(String msg, int id, String errorCode)
	{
		// Lets a subclass replace the paused id and code with its own.
		super(msg, id, errorCode);
	}
}
