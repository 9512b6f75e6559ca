package com.zalvavio.nirvana.client;

/**
 * Thrown when the realm refuses the session or the operation for lack of permissions.
 */
public class nSecurityException extends nBaseClientException
{
	/**
	 * Creates the exception.
	 * @param msg the message describing the error
	 */
	public nSecurityException(String msg)
	{
		// The id and error code are fixed here, so every security error carries the same pair.
		super(msg, 25, nBaseClientException.nSecurity);
	}
}
