package com.zalvavio.foundation.persist.cache;

import com.zalvavio.foundation.concurrent.CacheLinePadAtomicLong;
import com.zalvavio.foundation.io.fBaseEvent;

/**
 * Cache that keeps nothing: every put is dropped and every lookup is a miss, so the store always
 * reads its file.
 */
public class fNullCache implements fEventCache
{
	/**
	 * Only misses are counted; hits are always 0 since nothing is kept.
	 */
	private final CacheLinePadAtomicLong myCacheMiss = new CacheLinePadAtomicLong(0L);

	/**
	 * The constructor is package-private, so instances come only from this package.
	 */
	fNullCache()
	{
	}

	public long getCacheHits()
	{
		return 0L;
	}

	public long getCacheMiss()
	{
		return myCacheMiss.longValue();
	}

	public long getMemoryUsage()
	{
		return 0L;
	}

	public int size()
	{
		return 0;
	}

	public boolean isEmpty()
	{
		return true;
	}

	public boolean containsKey(final long key)
	{
		return false;
	}

	public fBaseEvent get(final long key)
	{
		myCacheMiss.incrementAndGet();
		return null;
	}

	public fBaseEvent put(final fBaseEvent event)
	{
		// The given event is handed back, so callers use the result as they would with a cache
		// that keeps entries.
		return event;
	}

	public fBaseEvent remove(final long key)
	{
		return null;
	}

	public void clear()
	{
	}
}
