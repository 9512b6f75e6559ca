package com.zalvavio.nirvana.client;

/**
 * Thrown when a store of that name already exists on the realm.
 */
public class nChannelAlreadyExistsException extends nBaseClientException
{
	/**
	 * Creates the exception.
	 * @param msg the message describing the error
	 */
	public nChannelAlreadyExistsException(String msg)
	{
		// Passes the fixed code 2 and the nChannelAlreadyExists constant to the base. No other
		// exception here uses 2.
		super(msg, 2, nBaseClientException.nChannelAlreadyExists);
	}
}
