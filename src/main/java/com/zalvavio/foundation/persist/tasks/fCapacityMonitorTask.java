/*
 * A store task that, at its own interval plus jitter and under the shared lock, has the manager
 * remove events beyond its capacity. It passes the removed count on, so only actual removals
 * notify the listener.
 */
package com.zalvavio.foundation.persist.tasks;

import com.zalvavio.foundation.base.fChangeNotifiable;
import com.zalvavio.foundation.persist.fEventManager;

import java.util.Random;

/**
 * Trims a store to its capacity at a fixed interval, removing the oldest events beyond it.
 */
public class fCapacityMonitorTask extends fEventManagerTask
{
	private final long myInterval;
	private final Random myRnd;

	/**
	 * @param theInterval the time (ms) between two checks
	 */
	fCapacityMonitorTask(final Object theSyncObject, final fEventManager theEventManager, final fChangeNotifiable theChangeNotifiable, final Random theRnd, final long theInterval)
	{
		super(theSyncObject, theEventManager, theChangeNotifiable);
		myInterval = theInterval;
		myRnd = theRnd;
	}

	@Override
	public String getName()
	{
		return "Store Capacity Monitor task for " + myManager.getName();
	}

	@Override
	public long reSchedule()
	{
		// Like the other tasks, -1 once closed; an interval of 5000 ms gives 5000 to 5499 ms.
		return super.reSchedule() < 0 ? -1L : spread(myInterval, myRnd);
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
			// Capacity is read on each run, so changes made between runs apply.
			final long capacity = myManager.getCapacity();
			// A capacity of zero or less skips the check entirely.
			if (isPaused || capacity <= 0)
			{
				return;
			}
			final long removed = myManager.checkCapacity(capacity);
			if (Constants.sDebug)
			{
				Constants.debug("Capacity monitor for " + myManager.getName() + " removed " + removed + " events");
			}
			notifyChanged(removed);
		}
	}
}
