package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.persist.event.fBaseEventHolder;

/**
 * Told by a multi-file store of each key it stores and removes, so a view of its index can stay in
 * step.
 */
public interface fMultiFileStoreListener
{
	/** An event was stored; the holder carries its key. */
	public void addEvent(fBaseEventHolder holder);

	/** The event with this key was removed. */
	public void delEvent(long key);
}
