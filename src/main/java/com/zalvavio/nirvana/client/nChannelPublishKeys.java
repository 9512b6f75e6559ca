package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nChannelPublishKey;

/**
 * A publish key of a channel: the event property that identifies a registered event, and how many
 * events per key value the channel keeps (its depth).
 */
public class nChannelPublishKeys
{
	/**
	 * This is the only state. Every getter reads through to this key, so the wrapper never holds a
	 * separate copy of the name or depth.
	 */
	private final nChannelPublishKey myKey;

	/**
	 * @param name the name of the key property
	 * @param depth the number of events kept per key value
	 * @throws nIllegalArgumentException if the name or depth are not valid
	 */
	public nChannelPublishKeys(String name, int depth) throws nIllegalArgumentException
	{
		try
		{
			// Validation is left to the base key. Any exception it throws, including unchecked
			// ones, becomes nIllegalArgumentException, and only its message is carried over.
			myKey = new nChannelPublishKey(name, depth);
		}
		catch (Exception e)
		{
			throw new nIllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * Wraps an existing key without checking it again. This is for package code that already holds
	 * a base key.
	 */
	nChannelPublishKeys(nChannelPublishKey key)
	{
		myKey = key;
	}

	/** @return the name of the key property */
	public String getName()
	{
		return myKey.getName();
	}

	/** @return the number of events kept per key value */
	public int getDepth()
	{
		return myKey.getDepth();
	}

	/**
	 * Returns the held key itself, so changes to it show through this wrapper too.
	 */
	nChannelPublishKey getInnerInstance()
	{
		return myKey;
	}
}
