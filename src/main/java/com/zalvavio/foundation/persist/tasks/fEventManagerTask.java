package com.zalvavio.foundation.persist.tasks;

import com.zalvavio.foundation.base.fChangeNotifiable;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.threads.fScheduledTask;

import java.util.Random;

/**
 * Base of the scheduled tasks that look after one event manager. The tasks run on the store task
 * pool and share a lock object with the manager's owner; a closed task, or one whose manager is
 * closed, is not rescheduled, and a paused one skips its work.
 */
public abstract class fEventManagerTask extends fScheduledTask
{
	protected final Object mySyncObject;
	protected final fEventManager myManager;
	protected final fChangeNotifiable myChangeNotifiable;
	/**
	 * The flags are volatile because pause, resume and close may come from threads other than the
	 * pool thread that reads them.
	 */
	protected volatile boolean isActive = true;
	protected volatile boolean isPaused = false;
	protected volatile boolean isScheduled = true;

	/**
	 * @param theSyncObject lock shared with the manager's owner
	 * @param theEventManager the manager looked after
	 * @param theChangeNotifiable told when the task removed events, may be null
	 */
	protected fEventManagerTask(final Object theSyncObject, final fEventManager theEventManager, final fChangeNotifiable theChangeNotifiable)
	{
		// Every store's tasks share the one store task pool.
		super(Constants.sMyThreadPool);
		mySyncObject = theSyncObject;
		myManager = theEventManager;
		myChangeNotifiable = theChangeNotifiable;
	}

	/**
	 * @return -1 once the task or its manager is closed, 0 otherwise; subclasses return their own
	 *         delay when this is not negative
	 */
	@Override
	public long reSchedule()
	{
		return (isActive && myManager.isActive()) ? 0L : -1L;
	}

	/** Skips the task's work until resume. */
	public void pause()
	{
		isPaused = true;
	}

	/** Lets the task work again. */
	public void resume()
	{
		isPaused = false;
	}

	/** Stops the task; it is not rescheduled again. */
	public void close()
	{
		isActive = false;
	}

	/**
	 * An event was added to the manager. The periodic tasks keep their own schedule and ignore
	 * it; tasks that stop while the store is empty restart here.
	 */
	public void eventAdded()
	{
	}

	/** Tells the change listener, if any, that the store's events changed. */
	protected void notifyChanged(final long removed)
	{
		// A null notifiable is allowed. Zero or negative counts tell no one.
		if (removed > 0 && myChangeNotifiable != null)
		{
			myChangeNotifiable.hasChanged();
		}
	}

	/**
	 * Returns interval plus up to a tenth of it at random, so the tasks of many stores do not all
	 * run at once.
	 */
	protected static long spread(final long interval, final Random rnd)
	{
		// The result lies in interval..interval+jitter-1: 1000 gives 1000..1099. Below an interval
		// of 20 the added part is always 0.
		final long jitter = Math.max(1L, interval / 10);
		return interval + (long) (rnd.nextDouble() * jitter);
	}
}
