package com.zalvavio.nirvana.client;

/**
 * Thrown when the session is already subscribed to the store.
 */
public class nChannelAlreadySubscribedException extends nBaseClientException
{
	/** Creates the exception with its default message. */
	public nChannelAlreadySubscribedException()
	{
		// Delegates so that the code pair is set in one place only.
		this("Already subscribed to this store");
	}

	/**
	 * Creates the exception.
	 * @param msg the message describing the error
	 */
	public nChannelAlreadySubscribedException(String msg)
	{
		// Passes code 6 with nUserAlreadySubscribed. The constant's name does not match the class
		// name, but this is the pair the base receives.
		super(msg, 6, nBaseClientException.nUserAlreadySubscribed);
	}
}
