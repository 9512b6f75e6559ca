package com.zalvavio.nirvana.client;

/**
 * The result of one store of a batched find: the store found, or the exception saying why not.
 */
public class nFindResult
{
	private final nChannelAttributes myAttributes;
	private final nAbstractChannel myChannel;
	private final nBaseClientException myException;

	/**
	 * Passing a null channel here gives a result that is neither successful nor carries an
	 * exception.
	 */
	nFindResult(nChannelAttributes attributes, nAbstractChannel channel)
	{
		myAttributes = attributes;
		myChannel = channel;
		myException = null;
	}

	nFindResult(nChannelAttributes attributes, nBaseClientException exception)
	{
		myAttributes = attributes;
		myChannel = null;
		myException = exception;
	}

	/** @return the attributes of the store */
	public nChannelAttributes getAttributes()
	{
		return myAttributes;
	}

	/** @return the store found, or null */
	public nAbstractChannel getChannel()
	{
		return myChannel;
	}

	/** @return the exception for this store, or null if it was found */
	public nBaseClientException getException()
	{
		return myException;
	}

	/** @return true if the store was found */
	public boolean wasSuccessful()
	{
		// Success depends only on the channel, not on the exception field.
		return myChannel != null;
	}

	/** @return true if the store found is a channel */
	public boolean isChannel()
	{
		// This is false when nothing was found, because instanceof is false for null. isChannel
		// and isQueue are both false in that case.
		return myChannel instanceof nChannel;
	}

	/** @return true if the store found is a queue */
	public boolean isQueue()
	{
		return myChannel instanceof nQueue;
	}
}
