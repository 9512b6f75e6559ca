/*
 * Builds and owns the background monitor tasks for one event manager, and registers itself as that
 * manager's monitor so that add notifications fan out to them. The constructor chooses tasks from
 * its arguments and the manager's capabilities, then schedules each one on the shared thread
 * scheduler at the delay the task itself asks for. It skips all of this for relay managers. pause,
 * resume, close and eventAdded all iterate the same task list. The static accessors read and write
 * process-wide settings in Constants that every instance and task shares.
 */
package com.zalvavio.foundation.persist.tasks;

import com.zalvavio.foundation.base.fChangeNotifiable;
import com.zalvavio.foundation.persist.fBufferedEventManager;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.persist.fMultiFileStoreManager;
import com.zalvavio.foundation.persist.fRelayEventManager;
import com.zalvavio.foundation.persist.fStoreMonitor;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.util.ArrayList;
import java.util.Random;

/**
 * Store task manager for a given event manager
 * 
 */
public class fStoreTaskManager implements fStoreMonitor
{
	/**
	 * Lock shared with every task this manager creates; with the four-argument constructor it is
	 * the event manager itself.
	 */
	private final Object mySyncObject;
	
	//Event manager
	private final fEventManager myEventManager;
	
	//Task management
	private final fChangeNotifiable myChangeNotifiable;
	/**
	 * Filled only by setupTasks and setMaintThreshold; it stays empty for relay managers, so every
	 * later loop does nothing.
	 */
	private final ArrayList<fEventManagerTask> myTasks;
	/**
	 * Kept apart from the list so setMaintThreshold can retune or drop it; null while maintenance
	 * is off.
	 */
	private fMaintenanceMonitorTask myMaintenanceMonitor;
	
	public static boolean isEnableAutoMaintenance()
    {
	    return Constants.sEnableAutoMaintenance;
    }
	
	public static void setEnableAutoMaintenance(boolean enable)
    {
	    Constants.sEnableAutoMaintenance = enable;
    }
	
	public static long getCacheAge()
    {
	    return Constants.sMyCacheAge;
    }
	
	public static void setCacheAge(long theCacheAge)
    {
	    Constants.sMyCacheAge = theCacheAge;
    }
	
	public static int getThreadPoolSize()
    {
	    return Constants.sThreadPoolSize;
    }
	
	public static void setThreadPoolSize(int theThreadPoolSize)
    {
	    Constants.sMyThreadPool.setMinimumSize(theThreadPoolSize);
    }
	
	public static long getMinScheduleTime()
    {
	    return Constants.sMyMinScheduleTime;
    }
	
	public static void setMinScheduleTime(long theMinScheduleTime)
    {
	    Constants.sMyMinScheduleTime = theMinScheduleTime;
    }
	
	public static long getMaxScheduleTime()
    {
	    return Constants.sMyMaxScheduleTime;
    }
	
	public static void setMaxScheduleTime(long theMaxScheduleTime)
    {
	    Constants.sMyMaxScheduleTime = theMaxScheduleTime;
    }
	

	/**
	 * Create a new store monitor
	 * 
	 * @param theEventManager
	 *            the event manager to monitor
	 */
	public fStoreTaskManager(fEventManager theEventManager, long myTtl, long theCapacityLimitMs, long theMaintenanceThresholdPercent)
	{
        // Uses the event manager as the lock, passes no change notifiable, and never skips
        // capacity monitoring.
        this(theEventManager, null, theEventManager, myTtl, theCapacityLimitMs, theMaintenanceThresholdPercent, false);
    }
	
	public fStoreTaskManager(Object theSyncObject, fChangeNotifiable theChangeNotifiable, fEventManager theEventManager, long aTtl, long theCapacityLimitMs, long theMaintenanceThresholdPercent,
	        boolean aSkipCapacity)
    {
		myChangeNotifiable = theChangeNotifiable;
		mySyncObject = theSyncObject;
		myEventManager = theEventManager;
		myTasks = new ArrayList<fEventManagerTask>();
		// Relay managers get no tasks and are never registered with a monitor.
		if (!(myEventManager instanceof fRelayEventManager))
		{
			setupTasks(aTtl, theCapacityLimitMs, theMaintenanceThresholdPercent, myEventManager.supportCaching(), myEventManager.getSyncManager().getSyncFlag(), aSkipCapacity);
		}
    }

	
	private void setupTasks(long theTtl, long theCapacityLimitMs, long theMaintenanceThresholdPercent, boolean theSupportCaching, boolean isSyncEnabled, boolean theSkipCapacity)
    {
	    // A single seeded generator is handed to every task built here that takes one.
	    Random rnd = new Random(System.nanoTime());
	    myMaintenanceMonitor = null;
	    if (theMaintenanceThresholdPercent > 0)
		{
			myMaintenanceMonitor = new fMaintenanceMonitorTask(mySyncObject, myEventManager, myChangeNotifiable, rnd, theMaintenanceThresholdPercent);
			myTasks.add(myMaintenanceMonitor);
		}
		if (theCapacityLimitMs > 0 && !theSkipCapacity)
		{
			myTasks.add(new fCapacityMonitorTask(mySyncObject, myEventManager, myChangeNotifiable, rnd, theCapacityLimitMs));
		}
		// TTL monitoring also runs with a zero TTL when events can carry their own TTL.
		if (theTtl > 0 || myEventManager.eventCanOverrideTTL())
		{
			myTasks.add(new fTTLMonitorTask(mySyncObject, myEventManager, myChangeNotifiable, rnd, theTtl));
		}
		if (theSupportCaching)
		{
			myTasks.add(new fCacheMonitorTask(mySyncObject, myEventManager, myChangeNotifiable, rnd));
		}
		// Sync-write monitoring needs a buffered or multi-file manager, sync turned on and a
		// positive batch size.
		if (((myEventManager instanceof fBufferedEventManager) || (myEventManager instanceof fMultiFileStoreManager)) && isSyncEnabled && myEventManager.getSyncManager().getSyncBatchSize() > 0)
        {
	        myTasks.add(new fSyncWriteMonitorTask(mySyncObject, myEventManager, myChangeNotifiable));
        }
		
		// Registers as monitor only when at least one task exists.
		if (myTasks.size() > 0)
		{
			for (fEventManagerTask t : myTasks)
			{
				// Each task's own reSchedule supplies its first delay.
				fThreadScheduler.getInstance().addTask(t, t.reSchedule());
			}
			myEventManager.addMonitor(this);
		}
    }
	
	/**
	 * Alter the threshold at which maintenance is performed (may be zero to turn off completely)
	 * 
	 * @param theMaintenanceThresholdPercent the maint threshold percent
	 */
	public void setMaintThreshold(int theMaintenanceThresholdPercent)
    {
		// Zero or negative closes and forgets the maintenance task; it stays off until a later
		// positive call.
		if (theMaintenanceThresholdPercent <= 0)
		{
			if (myMaintenanceMonitor != null)
			{
				myMaintenanceMonitor.close();
				myTasks.remove(myMaintenanceMonitor);
				myMaintenanceMonitor = null;
			}
		}
		else
		{
			// A positive value while maintenance is off creates and schedules a fresh task;
			// otherwise the existing task only gets the new percentage.
			if (myMaintenanceMonitor == null)
			{
				myMaintenanceMonitor = new fMaintenanceMonitorTask(mySyncObject, myEventManager, myChangeNotifiable, new Random(System.nanoTime()), theMaintenanceThresholdPercent);
				myTasks.add(myMaintenanceMonitor);
				fThreadScheduler.getInstance().addTask(myMaintenanceMonitor, myMaintenanceMonitor.reSchedule());
			}
			else
			{
				myMaintenanceMonitor.setPercentFree(theMaintenanceThresholdPercent);
			}
		}
    }
	
	/**
	 * Pause the monitor task manager
	 * 
	 */
	public void pause()
	{
		// Synchronizes on this manager rather than on the shared lock that close and eventAdded
		// use.
		synchronized (this)
		{
			for (fEventManagerTask t : myTasks)
			{
				t.pause();
			}
		}
	}

	/**
	 * Resume from pausing the task manager
	 * 
	 */
	public void resume()
	{
		synchronized (this)
		{
			for (fEventManagerTask t : myTasks)
			{
				t.resume();
			}
		}
	}

	/**
	 * Close this task manager and all associated resources
	 * 
	 */
	public void close()
	{
		synchronized (mySyncObject)
		{
			// Clears the manager's monitor before closing tasks; each task is also taken off the
			// scheduler.
			myEventManager.addMonitor(null);
			for (fEventManagerTask t : myTasks)
			{
				t.close();
				fThreadScheduler.getInstance().delTask(t);
			}
		}
	}

	/**
	 * An event was added - pass on to all managed tasks
	 */
	public void eventAdded()
	{
		synchronized (mySyncObject)
		{
			for (fEventManagerTask t : myTasks)
			{
				t.eventAdded();
			}
		}
	}

	/**
	 * An event was removed - pass on to all managed tasks
	 */
	public void eventRemoved()
	{
		//not currently used
	}

}
