/*
 * Periodically expires events older than a TTL in one event manager and works out when the next
 * scan is due. execute asks the manager to check the TTL and notifies the change listener when the
 * event count dropped. It then sets the next delay: the manager's new TTL if that changed,
 * otherwise the time left until the first stored event expires, clamped to the configured minimum
 * and maximum schedule times. reSchedule hands that delay to the scheduler and stops scheduling
 * once the manager is empty, and eventAdded re-adds the task with a delay of 1000.
 */
package com.zalvavio.foundation.persist.tasks;

import com.zalvavio.foundation.base.fChangeNotifiable;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.util.Random;

/**
 * fTTLMonitorTask for managing TTL expiration. All timing is based on tick counts.
 * 
 */
public class fTTLMonitorTask extends fEventManagerTask
{
	//Configurable
	private final long myTTL;
	//Internal
	private long myNextTTLScan;

	/**
	 * Create a new fTTLMonitorTask for the given event manager
	 */
	fTTLMonitorTask(Object theSyncObject, fEventManager theEventManager, fChangeNotifiable theChangeNotifiable, Random theRnd, long myTtl)
	{
		super(theSyncObject, theEventManager, theChangeNotifiable);
		myTTL = myTtl;
		// The first scan is due one full TTL after the task is set up.
		myNextTTLScan = myTTL;
	}

	/**
	 * Gets the display name of this task
	 * 
	 * @return the display name
	 */
	public String getName()
	{
		return "Store TTL Monitor task for " + myManager.getName();
	}

	/**
	 * Tells the scheduler when we would like to run again
	 * 
	 * @return the time when we would like to next run
	 */
	public long reSchedule()
	{
		synchronized (mySyncObject)
		{
			if (super.reSchedule() < 0)
			{
				// The flag tracks whether the scheduler still holds this task, so eventAdded knows
				// when to re-add it.
				isScheduled = false;
				return -1L;
			}
			if (myManager.getNoEvents() == 0)
			{
				isScheduled = false;
				if (Constants.sDebug)
				{
					Constants.debug("Stopping monitor for TTL on for " + myManager.getName());
				}
				return -1L;
			}
			// -1 means no further run, so the flag is cleared in that case.
			isScheduled = (myNextTTLScan != -1L);
			return myNextTTLScan;
		}
	}

	/**
	 * An event was added
	 */
	public void eventAdded()
	{
		synchronized (mySyncObject)
		{
			if (myManager.getNoEvents() != 0 && !isScheduled)
			{
				isScheduled = true;
				if (Constants.sDebug)
				{
					Constants.debug("Starting monitor for TTL on for " + myManager.getName());
				}
				fThreadScheduler.getInstance().addTask(this, 1000L);
			}
		}
	}

	/*
	 * Run the task
	 * @see com.zalvavio.foundation.persist.tasks.fEventManagerTask#execute()
	 */
	public void execute()
	{
		if (!isActive || !myManager.isActive())
		{
			return;
		}
		// Reset before the paused check, so a paused run also falls back to a full TTL.
		myNextTTLScan = myTTL;
		if (Constants.sDebug)
		{
			Constants.debug("Calling monitor for TTL on for " + myManager.getName() + ", Paused: " + isPaused);
		}
		long myTotalTidied = 0L;
		long evs;
		synchronized (mySyncObject)
		{
			if (isPaused)
			{
				return;
			}
			evs = myManager.getNoEvents();
			if (evs != 0)
			{
				myManager.checkTTL(myTTL);
			}
			// The tidied count is the drop in event count across checkTTL; e.g. 10 events before
			// and 7 after gives 3.
			myTotalTidied = evs - myManager.getNoEvents();
			if (myTotalTidied > 0 && myChangeNotifiable != null)
			{
				myChangeNotifiable.hasChanged();
			}
		}
		if (Constants.sDebug)
		{
			Constants.debug("Completed monitor for TTL on for " + myManager.getName() + " cleared " + myTotalTidied + " events");
		}
		synchronized (mySyncObject)
		{
			if (myManager.getNoEvents() > 0)
			{
				long myNewTTL = myManager.getTTL();
				if (myNewTTL > 0)
				{
					try
					{
						if (myTTL != myNewTTL)
						{
							myNextTTLScan = myNewTTL;
						}
						else
						{
							long eid = myManager.getFirstStoredKey();
							long storeTime = myManager.getEventTimeStored(eid);
							if (storeTime != 0)
							{
								long now = fTimer.getTicks();
								// Remaining life of the first stored event; e.g. TTL 5000, stored
								// at tick 1000 and now 4000 gives 2000 ticks.
								long tilNext = (myTTL - (now - storeTime));
								myNextTTLScan = tilNext;
							}
						}
						// An overdue event makes the remaining time negative, and this clamp
						// raises it to the minimum schedule time.
						if (myNextTTLScan < Constants.sMyMinScheduleTime)
						{
							myNextTTLScan = Constants.sMyMinScheduleTime;
						}
						else if (myNextTTLScan > Constants.sMyMaxScheduleTime)
						{
							myNextTTLScan = Constants.sMyMaxScheduleTime;
						}
					}
					catch (Exception e)
					{
						// A failure leaves the delay as already set, unclamped, which is a full
						// TTL unless it was replaced before the failure.
						fConstants.logger.info(e);
					}
				}
				else
				{
					// With no manager TTL, or no events left, scans fall back to the longest
					// schedule time.
					myNextTTLScan = Constants.sMyMaxScheduleTime;
				}
			}
			else
			{
				myNextTTLScan = Constants.sMyMaxScheduleTime;
			}
		}
	}
}
