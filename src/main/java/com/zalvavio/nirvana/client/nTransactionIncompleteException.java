package com.zalvavio.nirvana.client;

/**
 * Thrown when a transaction has not been fully constructed with the realm.
 */
public class nTransactionIncompleteException extends nTransactionException
{
	/**
	 * Creates the exception.
	 * @param msg the message describing the error
	 */
	public nTransactionIncompleteException(String msg)
	{
		// Unlike most transaction errors, this one has its own id and code.
		super(msg, 31, nBaseClientException.nTransactionIncomplete);
	}
}
