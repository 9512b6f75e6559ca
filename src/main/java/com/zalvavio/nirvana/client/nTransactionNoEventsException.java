package com.zalvavio.nirvana.client;

/**
 * Thrown when a transaction is committed without any events.
 */
public class nTransactionNoEventsException extends nTransactionException
{
	/** Creates the exception with its default message. */
	public nTransactionNoEventsException()
	{
		// Delegates so the id and code are set in one place.
		this("The transaction has no events");
	}

	/**
	 * Creates the exception.
	 * @param msg the message describing the error
	 */
	public nTransactionNoEventsException(String msg)
	{
		// Shares id and code with nTransactionException.
		super(msg, 30, nBaseClientException.nTransaction);
	}
}
