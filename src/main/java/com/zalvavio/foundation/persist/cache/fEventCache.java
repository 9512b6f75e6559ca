package com.zalvavio.foundation.persist.cache;

import com.zalvavio.foundation.io.fBaseEvent;

/**
 * Cache of events read from a store file, keyed by event key, with hit and miss counts.
 */
public interface fEventCache
{
	/** @return the number of lookups that found their event */
	public long getCacheHits();

	/** @return the number of lookups that did not */
	public long getCacheMiss();

	/** @return the bytes of event data held */
	public long getMemoryUsage();

	/** @return the number of entries */
	public int size();

	/**
	 * This is true exactly when size is 0.
	 */
	public boolean isEmpty();

	/**
	 * This checks for an entry without returning it.
	 */
	public boolean containsKey(long key);

	/** @return the cached event with this key, or null (counted as a miss) */
	public fBaseEvent get(long key);

	/** Caches the event under its key and returns it. */
	public fBaseEvent put(fBaseEvent event);

	/** Drops the entry; returns the event it held, or null. */
	public fBaseEvent remove(long key);

	/** Drops every entry. */
	public void clear();
}
