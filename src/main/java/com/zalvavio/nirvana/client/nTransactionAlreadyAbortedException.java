package com.zalvavio.nirvana.client;

/**
 * Thrown when the transaction has already been aborted.
 */
public class nTransactionAlreadyAbortedException extends nTransactionException
{
	/**
	 * Creates the exception.
	 * @param msg the message describing the error
	 */
	public nTransactionAlreadyAbortedException(String msg)
	{
		// Shares id and code with nTransactionException, so only the type tells it apart.
		super(msg, 30, nBaseClientException.nTransaction);
	}
}
