package com.zalvavio.nirvana.client;

/**
 * Thrown when the transaction has already been committed.
 */
public class nTransactionAlreadyCommittedException extends nTransactionException
{
	/**
	 * Creates the exception.
	 * @param msg the message describing the error
	 */
	public nTransactionAlreadyCommittedException(String msg)
	{
		// Shares id and code with nTransactionException, so only the type tells it apart.
		super(msg, 30, nBaseClientException.nTransaction);
	}
}
