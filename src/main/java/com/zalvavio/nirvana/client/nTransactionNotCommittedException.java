package com.zalvavio.nirvana.client;

/**
 * Thrown when the transaction result is asked for before it was committed.
 */
public class nTransactionNotCommittedException extends nTransactionException
{
	/** Creates the exception with its default message. */
	public nTransactionNotCommittedException()
	{
		// Delegates so the id and code are set in one place.
		this("The transaction has not been committed");
	}

	/**
	 * Creates the exception.
	 * @param msg the message describing the error
	 */
	public nTransactionNotCommittedException(String msg)
	{
		// Shares id and code with nTransactionException.
		super(msg, 30, nBaseClientException.nTransaction);
	}
}
