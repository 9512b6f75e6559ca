package com.zalvavio.nirvana.client;

/**
 * Thrown when a request names a remote realm the realm does not know.
 */
public class nUnknownRemoteRealmException extends nBaseClientException
{
	/**
	 * Creates the exception.
	 * @param msg the message describing the error
	 */
	public nUnknownRemoteRealmException(String msg)
	{
		// The id and code are fixed for an unknown remote realm.
		super(msg, 1, nBaseClientException.nUnknownRealm);
	}
}
