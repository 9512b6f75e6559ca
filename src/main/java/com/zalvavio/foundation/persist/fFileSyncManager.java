package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;

import java.io.IOException;

/**
 * Decides when an event manager's writes are forced to disk. With the sync flag off nothing is
 * forced. With it on, each write is synced at once when the batch size is 0 or less; otherwise
 * writes are gathered and synced once the batch is full or the batch time has passed since the
 * last sync (the sync write monitor task syncs a batch that stays part full). All state is guarded
 * by the manager's lock, the lock the manager already holds when it writes.
 */
public class fFileSyncManager
{
	private final fEventManager myManager;
	private boolean mySyncFlag;
	/**
	 * This is 0 by default, so with the flag on every write is synced until a batch size is set.
	 */
	private int myBatchSize = 0;
	private long myBatchTime = fPersistentConstants.getMaxTimeBetweenSync();
	private int myPending = 0;
	private long myLastSync = fTimer.currentTimeMillis();
	/**
	 * Once close sets this, syncStream and checkSync do nothing, while performSync still syncs.
	 */
	private boolean isClosed = false;

	/**
	 * @param manager the event manager whose performSync does the actual sync
	 */
	public fFileSyncManager(final fEventManager manager)
	{
		myManager = manager;
	}

	/** Turns syncing of writes on or off. */
	public void setSyncFlag(final boolean flag)
	{
		// The manager is locked, not this object, so each change is atomic with the manager's own
		// writes.
		synchronized (myManager)
		{
			mySyncFlag = flag;
		}
	}

	/** @return true when writes are synced to disk */
	public boolean getSyncFlag()
	{
		synchronized (myManager)
		{
			return mySyncFlag;
		}
	}

	/** Sets how many writes are gathered before a sync; 0 or less syncs every write. */
	public void setSyncBatchSize(final int size)
	{
		synchronized (myManager)
		{
			myBatchSize = size;
		}
	}

	/** @return the number of writes gathered before a sync */
	public int getSyncBatchSize()
	{
		synchronized (myManager)
		{
			return myBatchSize;
		}
	}

	/** Sets the longest time in ms a gathered write waits for its sync. */
	public void setSyncBatchTime(final int time)
	{
		synchronized (myManager)
		{
			myBatchTime = time;
		}
	}

	/** @return the longest time in ms a gathered write waits for its sync */
	public long getSyncBatchTime()
	{
		synchronized (myManager)
		{
			return myBatchTime;
		}
	}

	/**
	 * Called after each write: syncs now or counts the write into the current batch.
	 */
	public void syncStream() throws IOException
	{
		synchronized (myManager)
		{
			if (!mySyncFlag || isClosed)
			{
				return;
			}
			// With a batch size of 10, the 10th write syncs, or an earlier one once myBatchTime ms
			// have passed since the last sync.
			myPending++;
			if (myBatchSize <= 0 || myPending >= myBatchSize || fTimer.currentTimeMillis() - myLastSync >= myBatchTime)
			{
				performSync();
			}
		}
	}

	/**
	 * Syncs a part-full batch whose batch time has passed.
	 * 
	 * @return true when a sync was done
	 */
	public boolean checkSync() throws IOException
	{
		synchronized (myManager)
		{
			// An empty batch is never synced, so an idle manager does not reset the timer.
			if (myPending > 0 && !isClosed && fTimer.currentTimeMillis() - myLastSync >= myBatchTime)
			{
				performSync();
				return true;
			}
			return false;
		}
	}

	/**
	 * Forces all writes to disk now, whatever the flag and batch.
	 */
	public void performSync() throws IOException
	{
		synchronized (myManager)
		{
			myManager.performSync();
			// The counter and time are reset only after the manager's sync returns; if it throws,
			// the writes stay pending for the next try.
			myPending = 0;
			myLastSync = fTimer.currentTimeMillis();
		}
	}

	/**
	 * Syncs any writes still gathered, then stops syncing.
	 */
	public void close()
	{
		synchronized (myManager)
		{
			if (myPending > 0 && !isClosed)
			{
				try
				{
					performSync();
				}
				catch (IOException e)
				{
					// close declares no IOException, so a failed final sync goes to
					// checkIOException and is logged instead.
					fEventManager.checkIOException(e);
					fConstants.logger.warn(e);
				}
			}
			isClosed = true;
		}
	}
}
