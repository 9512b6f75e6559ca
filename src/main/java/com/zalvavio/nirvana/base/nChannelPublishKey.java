package com.zalvavio.nirvana.base;

/**
 * A publish key of a channel: the name of a top level property of the events and how many of its
 * latest values the channel keeps (the depth).
 */
public class nChannelPublishKey
{
	private final String myName;

	private final int myDepth;

	/**
	 * @param name the property name
	 * @param depth how many values per key are kept, at least 1
	 * @throws nIllegalArgumentException if the name is empty or the depth below 1
	 */
	public nChannelPublishKey(String name, int depth) throws nIllegalArgumentException
	{
		// Null and empty are refused; a name made only of spaces passes.
		if (name == null || name.length() == 0)
		{
			throw new nIllegalArgumentException("Publish key name must be supplied");
		}
		// Depth 1 keeps only the latest value per key; 0 or negative is refused.
		if (depth < 1)
		{
			throw new nIllegalArgumentException("Publish key depth must be at least 1: " + depth);
		}
		myName = name;
		myDepth = depth;
	}

	/**
	 * @return the property name
	 */
	public String getName()
	{
		return myName;
	}

	/**
	 * @return how many values per key are kept
	 */
	public int getDepth()
	{
		return myDepth;
	}

	@Override
	public String toString()
	{
		// Example: name "price" with depth 3 prints "price:3".
		return myName + ":" + myDepth;
	}
}
