package com.zalvavio.foundation.persist.tasks;

import com.zalvavio.foundation.base.fChangeNotifiable;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.persist.fEventManager;

import java.io.IOException;

/**
 * Syncs a store's batched writes to disk once they have waited the batch time, so a batch that
 * never fills is still synced.
 */
public class fSyncWriteMonitorTask extends fEventManagerTask
{
	fSyncWriteMonitorTask(final Object theSyncObject, final fEventManager theEventManager, final fChangeNotifiable theChangeNotifiable)
	{
		super(theSyncObject, theEventManager, theChangeNotifiable);
	}

	@Override
	public String getName()
	{
		return "Store Sync Write Monitor task for " + myManager.getName();
	}

	@Override
	public long reSchedule()
	{
		// The batch time, but at least 1 ms, so a batch time of 0 still gives a positive delay.
		return super.reSchedule() < 0 ? -1L : Math.max(1L, myManager.getSyncManager().getSyncBatchTime());
	}

	@Override
	public void execute()
	{
		// Unlike the other tasks, this one calls checkSync without taking mySyncObject.
		if (!isActive || !myManager.isActive() || isPaused)
		{
			return;
		}
		try
		{
			myManager.getSyncManager().checkSync();
		}
		catch (IOException e)
		{
			// A failure does not stop the task: reSchedule ignores it, so the sync is tried again
			// next interval.
			fEventManager.checkIOException(e);
			fConstants.logger.error("Store sync of " + myManager.getName() + " failed", e);
		}
	}
}
