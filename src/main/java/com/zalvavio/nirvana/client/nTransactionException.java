package com.zalvavio.nirvana.client;

/**
 * Thrown when a transaction cannot be set up or completed.
 */
public class nTransactionException extends nBaseClientException
{
	/**
	 * Creates the exception.
	 * @param msg the message describing the error
	 */
	public nTransactionException(String msg)
	{
		// This id and code are shared with several subclasses.
		super(msg, 30, nBaseClientException.nTransaction);
	}

	/**
	 * For subclasses that carry their own id and error code.
	 */
	protected nTransactionException(String msg, int id, String errorCode)
	{
		// Lets a subclass use its own id and code.
		super(msg, id, errorCode);
	}

	/**
	 * Creates the exception with a limit the request went past, e.g. the realm's transaction time to live.
	 * @param msg the message describing the error
	 * @param limit the limit, appended to the message
	 */
	public nTransactionException(String msg, long limit)
	{
		// Appends the limit, e.g. "Too long" with 5000 gives "Too long: 5000".
		this(msg + ": " + limit);
	}
}
