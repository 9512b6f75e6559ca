package com.zalvavio.foundation.drivers;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the bytes read and written through the drivers of one server driver (interface).
 */
public class fUsage
{
	private final String myId;
	/**
	 * Atomic because several drivers of the interface add to the same totals at once.
	 */
	private final AtomicLong myReadTotal = new AtomicLong();
	private final AtomicLong myWriteTotal = new AtomicLong();
	private volatile boolean isClosed;

	/**
	 * @param anId the name of the interface counted
	 */
	public fUsage(String anId)
	{
		myId = anId;
	}

	/**
	 * Adds bytes read; ignored once closed.
	 * @param aLength the number of bytes
	 */
	public void updateRead(long aLength)
	{
		if (!isClosed) myReadTotal.addAndGet(aLength);
	}

	/**
	 * Adds bytes written; ignored once closed.
	 * @param aLength the number of bytes
	 */
	public void updateWrite(long aLength)
	{
		if (!isClosed) myWriteTotal.addAndGet(aLength);
	}

	/** @return the total of bytes read */
	public long getReadTotal()
	{
		return myReadTotal.get();
	}

	/** @return the total of bytes written */
	public long getWriteTotal()
	{
		return myWriteTotal.get();
	}

	/**
	 * Stops counting; the totals stay readable.
	 */
	public void close()
	{
		// Volatile, so updaters on other threads see the close.
		isClosed = true;
	}

	@Override
	public String toString()
	{
		// The two totals are read separately, so the line is not one consistent snapshot.
		return myId + " read=" + myReadTotal.get() + " written=" + myWriteTotal.get();
	}
}
