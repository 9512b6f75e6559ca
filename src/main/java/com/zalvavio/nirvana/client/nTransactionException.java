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
		super(msg, 30, nBaseClientException.nTransaction);
	}
}
