package com.zalvavio.foundation.persist.bitset;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the values set in one fMappedBitSet in ascending order. remove clears the value last
 * returned.
 */
public class fMappedBitSetIterator implements Iterator<Long>
{
	private final fMappedBitSet mySet;
	private long myNext;
	/**
	 * -1 means there is no value to remove, both before the first next and after each remove.
	 */
	private long myLast = -1;

	/** Starts at the lowest value set in the block. */
	public fMappedBitSetIterator(final fMappedBitSet set)
	{
		mySet = set;
		myNext = set.firstSet();
	}

	public boolean hasNext()
	{
		// firstSet and nextSet return -1 when no further value is set.
		return myNext != -1;
	}

	public Long next()
	{
		if (myNext == -1)
		{
			throw new NoSuchElementException("No more values in bit set");
		}
		myLast = myNext;
		// The following value is found before returning, so remove clearing myLast does not
		// disturb the iteration.
		myNext = mySet.nextSet(myLast);
		return myLast;
	}

	public void remove()
	{
		if (myLast == -1)
		{
			throw new IllegalStateException("next has not returned a value");
		}
		mySet.clear(myLast);
		myLast = -1;
	}
}
