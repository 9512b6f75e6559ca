package com.zalvavio.nirvana.client;

/**
 * Thrown when an operation does not suit the mode (type) of the store.
 */
public class nIllegalChannelMode extends nBaseClientException
{
	/**
	 * Creates the exception.
	 * @param msg the message describing the error
	 */
	public nIllegalChannelMode(String msg)
	{
		// Passes code 18 with nIllegalChanMode.
		super(msg, 18, nBaseClientException.nIllegalChanMode);
	}
}
