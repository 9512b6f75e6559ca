package com.zalvavio.foundation.persist.bitset;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the values of an fLongOrderedQueue in ascending order, block after block. Values can
 * not be removed through it, since the queue keeps its own count.
 */
public class fLongOrderedQueueIterator implements Iterator<Long>
{
	/**
	 * remove is not overridden, so the default Iterator.remove throws
	 * UnsupportedOperationException.
	 */
	private final Iterator<fMappedBitSet> myBlocks;
	private Iterator<Long> myCurrent;

	/** @param blocks the queue's blocks in ascending start order */
	public fLongOrderedQueueIterator(final Iterator<fMappedBitSet> blocks)
	{
		myBlocks = blocks;
	}

	public boolean hasNext()
	{
		// Empty blocks are skipped, so true means a value is really left, and repeated calls never
		// move past a value.
		while (myCurrent == null || !myCurrent.hasNext())
		{
			if (!myBlocks.hasNext())
			{
				return false;
			}
			myCurrent = myBlocks.next().getIterator();
		}
		return true;
	}

	public Long next()
	{
		if (!hasNext())
		{
			throw new NoSuchElementException("No more values in queue");
		}
		return myCurrent.next();
	}
}
