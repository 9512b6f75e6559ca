package com.zalvavio.foundation.persist.event;

import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.io.fBaseEvent;

/**
 * Entry of a store's key-sorted index: an event key and, optionally, the event itself. Holders
 * sort and match by key only.
 */
public class fBaseEventHolder implements SortedObject
{
	private final long myKey;
	/**
	 * This is volatile so an event set or dropped by one thread is seen by other threads reading
	 * the index.
	 */
	private volatile fBaseEvent myEvent;

	/** Holds a key without its event. */
	public fBaseEventHolder(final long key)
	{
		myKey = key;
	}

	/** Holds the event under its own key. */
	public fBaseEventHolder(final fBaseEvent event)
	{
		myKey = event.getKey();
		myEvent = event;
	}

	/** @return the event key */
	public long getKey()
	{
		return myKey;
	}

	/** @return the held event, or null when only the key is held */
	public fBaseEvent getEvent()
	{
		return myEvent;
	}

	/** Replaces the held event; null drops it and keeps only the key. */
	public void setEvent(final fBaseEvent event)
	{
		myEvent = event;
	}

	public boolean lessThan(final long key)
	{
		return myKey < key;
	}

	public boolean equals(final long key)
	{
		return myKey == key;
	}

	/** Compares with another holder, or with a key given as a Number. */
	public boolean lessThan(final Object other)
	{
		// Any argument other than a Number or an fBaseEventHolder throws ClassCastException.
		return other instanceof Number ? myKey < ((Number) other).longValue() : myKey < ((fBaseEventHolder) other).myKey;
	}

	/** Matches a holder with the same key, or the key given as a Number. */
	@Override
	public boolean equals(final Object other)
	{
		if (other instanceof Number)
		{
			// A Number is compared by its longValue, so Integer 5 matches key 5.
			return myKey == ((Number) other).longValue();
		}
		return other instanceof fBaseEventHolder && ((fBaseEventHolder) other).myKey == myKey;
	}

	@Override
	public int hashCode()
	{
		// This gives the same hash as Long.valueOf(key) and is consistent with equality among
		// holders.
		return Long.hashCode(myKey);
	}

	@Override
	public String toString()
	{
		return "Key:" + myKey;
	}
}
