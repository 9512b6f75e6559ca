package com.zalvavio.foundation.persist.event;

/**
 * Index entry of a multi-file store: only the key, the event is loaded from the store when needed.
 */
public class fMultiFileStoreTempEventHolder extends fBaseEventHolder
{
	/** Holds the key of a stored event. */
	public fMultiFileStoreTempEventHolder(final long key)
	{
		// No event is held, so getEvent returns null until one is set.
		super(key);
	}
}
