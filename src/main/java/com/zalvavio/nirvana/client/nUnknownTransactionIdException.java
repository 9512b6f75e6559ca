package com.zalvavio.nirvana.client;

/**
 * Thrown when the realm has no record of the transaction id.
 */
public class nUnknownTransactionIdException extends nTransactionException
{
	/** Creates the exception with its default message. */
	public nUnknownTransactionIdException()
	{
		// Delegates so the id and code are set in one place.
		this("The transaction id is unknown to the server");
	}

	/**
	 * Creates the exception.
	 * @param msg the message describing the error
	 */
	public nUnknownTransactionIdException(String msg)
	{
		// Same id and code as nTransactionNoSuchTXIDException, so only the type tells them apart.
		super(msg, 10, nBaseClientException.nTransactionNoSuchTXID);
	}
}
