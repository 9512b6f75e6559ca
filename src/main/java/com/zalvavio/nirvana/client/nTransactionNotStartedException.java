package com.zalvavio.nirvana.client;

/**
 * Thrown when the transaction was never started on the realm.
 */
public class nTransactionNotStartedException extends nTransactionException
{
	/** Creates the exception with its default message. */
	public nTransactionNotStartedException()
	{
		// Delegates so the id and code are set in one place.
		this("The transaction has not been started");
	}

	/**
	 * Creates the exception.
	 * @param msg the message describing the error
	 */
	public nTransactionNotStartedException(String msg)
	{
		// Shares id and code with nTransactionException.
		super(msg, 30, nBaseClientException.nTransaction);
	}
}
