/*
 * A store task that, while holding the lock shared with the manager's owner, asks the manager to
 * trim its cache to the memory limit. It then reports any drop in the event count to the change
 * listener. The base class decides whether the task keeps running.
 */
package com.zalvavio.foundation.persist.tasks;

import com.zalvavio.foundation.base.fChangeNotifiable;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.persist.fPersistentConstants;

import java.util.Random;

/**
 * Every cache age interval, trims a caching store's cache of events back to the memory limit
 * (fPersistentConstants.getMaxMemSize).
 */
public class fCacheMonitorTask extends fEventManagerTask
{
	private final Random myRnd;

	fCacheMonitorTask(final Object theSyncObject, final fEventManager theEventManager, final fChangeNotifiable theChangeNotifiable, final Random theRnd)
	{
		super(theSyncObject, theEventManager, theChangeNotifiable);
		myRnd = theRnd;
	}

	@Override
	public String getName()
	{
		return "Store Cache Monitor task for " + myManager.getName();
	}

	@Override
	public long reSchedule()
	{
		// A closed task or manager gives -1 and ends the task; otherwise 60000 ms becomes 60000 to
		// 65999 ms.
		return super.reSchedule() < 0 ? -1L : spread(Constants.sMyCacheAge, myRnd);
	}

	@Override
	public void execute()
	{
		if (!isActive || !myManager.isActive())
		{
			return;
		}
		synchronized (mySyncObject)
		{
			if (isPaused)
			{
				return;
			}
			final long before = myManager.getNoEvents();
			final long released = myManager.maintainCache(fPersistentConstants.getMaxMemSize());
			if (Constants.sDebug)
			{
				Constants.debug("Cache monitor for " + myManager.getName() + " released " + released);
			}
			// The drop in getNoEvents, not the released amount, decides the notice: 500 before and
			// 480 after passes 20.
			notifyChanged(before - myManager.getNoEvents());
		}
	}
}
