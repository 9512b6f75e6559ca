package com.zalvavio.nirvana.client;

/**
 * Thrown when the realm does not know the transaction id.
 */
public class nTransactionNoSuchTXIDException extends nTransactionException
{
	/**
	 * Creates the exception.
	 * @param msg the message describing the error
	 */
	public nTransactionNoSuchTXIDException(String msg)
	{
		// Same id and code as nUnknownTransactionIdException.
		super(msg, 10, nBaseClientException.nTransactionNoSuchTXID);
	}
}
