package com.zalvavio.nirvana.client;

/**
 * Thrown when a name clashes with an existing name space entry.
 */
public class nNameSpaceConflictException extends nBaseClientException
{
	/**
	 * Creates the exception.
	 * @param msg the message describing the error
	 */
	public nNameSpaceConflictException(String msg)
	{
		// Passes code 11 with nNameSpaceConflict.
		super(msg, 11, nBaseClientException.nNameSpaceConflict);
	}
}
