package com.zalvavio.foundation.persist.tasks;

import com.zalvavio.foundation.base.fChangeNotifiable;
import com.zalvavio.foundation.persist.fEventManager;

import java.util.Random;

/**
 * Compacts a store once the share of its space that is free (left by removed events) reaches the
 * threshold percent. It only acts while auto maintenance is enabled.
 */
public class fMaintenanceMonitorTask extends fEventManagerTask
{
	private final Random myRnd;
	/**
	 * Volatile so that a setPercentFree from another thread is seen by the next run.
	 */
	private volatile long myPercentFree;

	/**
	 * @param thePercentFree the free space percent at which maintenance runs
	 */
	fMaintenanceMonitorTask(final Object theSyncObject, final fEventManager theEventManager, final fChangeNotifiable theChangeNotifiable, final Random theRnd, final long thePercentFree)
	{
		super(theSyncObject, theEventManager, theChangeNotifiable);
		myRnd = theRnd;
		myPercentFree = thePercentFree;
	}

	/** Changes the free space percent at which maintenance runs. */
	public void setPercentFree(final long thePercentFree)
	{
		myPercentFree = thePercentFree;
	}

	@Override
	public String getName()
	{
		return "Store Maintenance Monitor task for " + myManager.getName();
	}

	@Override
	public long reSchedule()
	{
		// Checks at the longest schedule time plus up to a tenth of it.
		return super.reSchedule() < 0 ? -1L : spread(Constants.sMyMaxScheduleTime, myRnd);
	}

	@Override
	public void execute()
	{
		// The switch is read on every run, so changing Constants.sEnableAutoMaintenance takes
		// effect at the next check.
		if (!isActive || !myManager.isActive() || !Constants.sEnableAutoMaintenance)
		{
			return;
		}
		synchronized (mySyncObject)
		{
			if (isPaused)
			{
				return;
			}
			final long free = myManager.getPercentFree();
			// A threshold of 0 or less never triggers. With threshold 30, a store at 35% free is
			// compacted.
			if (myPercentFree > 0 && free >= myPercentFree)
			{
				if (Constants.sDebug)
				{
					Constants.debug("Maintenance of " + myManager.getName() + " at " + free + "% free");
				}
				// Runs while holding the lock shared with the manager's owner.
				myManager.performMaintenance();
			}
		}
	}
}
