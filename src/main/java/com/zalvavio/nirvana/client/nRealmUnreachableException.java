package com.zalvavio.nirvana.client;

/**
 * Thrown when the realm cannot be reached.
 */
public class nRealmUnreachableException extends nBaseClientException
{
	/** Creates the exception with its default message. */
	public nRealmUnreachableException()
	{
		// Delegates so that the code pair is set in one place only.
		this("Realm is unreachable");
	}

	/**
	 * Creates the exception.
	 * @param msg the message describing the error
	 */
	public nRealmUnreachableException(String msg)
	{
		// Passes code 4 with nRealmNotReachable. The constant's name differs from the class name.
		super(msg, 4, nBaseClientException.nRealmNotReachable);
	}
}
