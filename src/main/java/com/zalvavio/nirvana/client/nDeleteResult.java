package com.zalvavio.nirvana.client;

/**
 * The result of one store of a batched delete request: either success or the exception the realm
 * gave for it.
 */
public class nDeleteResult
{
	private final nChannelAttributes myAttributes;
	private final nBaseClientException myException;

	/**
	 * Success is recorded only as the absence of an exception.
	 */
	nDeleteResult(nChannelAttributes attributes)
	{
		this(attributes, null);
	}

	nDeleteResult(nChannelAttributes attributes, nBaseClientException exception)
	{
		myAttributes = attributes;
		myException = exception;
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

	/** @return true if the store was deleted */
	public boolean wasSuccessful()
	{
		// Unlike the create and find results, there is no channel to check, so a null exception
		// alone means success.
		return myException == null;
	}
}
