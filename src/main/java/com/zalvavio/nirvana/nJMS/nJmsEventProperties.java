package com.zalvavio.nirvana.nJMS;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.nirvana.client.nEventProperties;

/**
 * The user properties (or map body) of a JMS message: event properties whose underlying
 * dictionary the message reads and writes directly.
 */
public class nJmsEventProperties extends nEventProperties
{
	/** Creates empty properties. */
	public nJmsEventProperties()
	{
		super();
	}

	/**
	 * Creates properties holding a copy of the given ones.
	 * @param props the properties to copy
	 */
	public nJmsEventProperties(nEventProperties props)
	{
		super(props);
	}

	/**
	 * Wraps the given dictionary as it is.
	 * @param dictionary the dictionary to wrap
	 */
	public nJmsEventProperties(fEventDictionary dictionary)
	{
		// Unlike the copying constructor, this one shares the dictionary with whoever passed it
		// in.
		super(dictionary);
	}

	/**
	 * @return the dictionary these properties wrap, shared, not copied
	 */
	public fEventDictionary getLowerDictionary()
	{
		// Writes through the returned dictionary change these properties, and the reverse.
		return getBaseDictionary();
	}
}
