package com.zalvavio.nirvana.client;

/**
 * Thrown when the named store does not exist on the realm.
 */
public class nChannelNotFoundException extends nBaseClientException
{
	/**
	 * Creates the exception.
	 * @param msg the message describing the error
	 */
	public nChannelNotFoundException(String msg)
	{
		// Passes code 0 with nChannelNotFound. No other exception here uses 0.
		super(msg, 0, nBaseClientException.nChannelNotFound);
	}
}
