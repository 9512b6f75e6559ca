package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.io.fBaseEventFactory;

/**
 * Base of event managers that buffer their writes to disk; with sync writes on, their pending
 * writes are forced out in batches by the sync write monitor task.
 */
public abstract class fBufferedEventManager extends fEventManager
{
	/**
	 * @param initialSize initial size of the in-memory index, 0 for none
	 * @param factory factory used to read events back
	 * @param syncStream whether writes are synced to disk
	 * @param indexMgr secondary index told of adds and deletes, may be null
	 */
	protected fBufferedEventManager(final int initialSize, final fBaseEventFactory factory, final boolean syncStream, final fIndexManagement indexMgr)
	{
		// Everything is passed to fEventManager unchanged; this class adds no state of its own.
		super(initialSize, factory, syncStream, indexMgr);
	}
}
