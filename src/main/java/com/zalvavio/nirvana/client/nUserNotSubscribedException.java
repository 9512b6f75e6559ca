package com.zalvavio.nirvana.client;

/**
 * Thrown when an unsubscribe names a subscription the session does not hold.
 */
public class nUserNotSubscribedException extends nBaseClientException
{
	/**
	 * Creates the exception.
	 * @param msg the message describing the error
	 */
	public nUserNotSubscribedException(String msg)
	{
		// The id and code are fixed for a missing subscription.
		super(msg, 8, nBaseClientException.nUserNotSubscribed);
	}
}
