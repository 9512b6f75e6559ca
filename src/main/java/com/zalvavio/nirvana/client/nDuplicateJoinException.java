package com.zalvavio.nirvana.client;

/**
 * Thrown when a join between the two stores already exists.
 */
public class nDuplicateJoinException extends nBaseClientException
{
	/**
	 * Creates the exception.
	 * @param msg the message describing the error
	 */
	public nDuplicateJoinException(String msg)
	{
		// Passes code 12 with nDuplicateJoin. No other exception here uses 12.
		super(msg, 12, nBaseClientException.nDuplicateJoin);
	}
}
