package com.zalvavio.nirvana.client;

/**
 * The result of one store of a batched create request: either success or the exception the realm
 * gave for it.
 */
public class nCreateResult
{
	private final nChannelAttributes myAttributes;
	private final nBaseClientException myException;
	private final nAbstractChannel myChannel;

	/**
	 * A null channel gives null attributes and no exception, so wasSuccessful is false even though
	 * no error is recorded.
	 */
	nCreateResult(nAbstractChannel channel)
	{
		myChannel = channel;
		myAttributes = (channel == null) ? null : channel.getStoreAttributes();
		myException = null;
	}

	/**
	 * The failure form always has a null channel. The attributes say which requested store the
	 * exception belongs to.
	 */
	nCreateResult(nChannelAttributes attributes, nBaseClientException exception)
	{
		myChannel = null;
		myAttributes = attributes;
		myException = exception;
	}

	/** @return the store created, or null if it failed */
	public nAbstractChannel getChannel()
	{
		return myChannel;
	}

	/** @return the attributes of the store */
	public nChannelAttributes getAttributes()
	{
		return myAttributes;
	}

	/** @return the exception for this store, or null if it succeeded */
	public nBaseClientException getException()
	{
		return myException;
	}

	/** @return true if the store was created */
	public boolean wasSuccessful()
	{
		// Both checks are needed. The channel constructor with null has no exception but still
		// counts as a failure.
		return myException == null && myChannel != null;
	}
}
