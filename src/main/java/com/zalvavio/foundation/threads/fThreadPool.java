/*
 * Runs submitted fTask objects on a growable set of daemon worker threads that all take work from
 * one shared circular queue. addTask puts a task on the queue and wakes one waiting worker. A
 * worker that takes a task while no other worker is idle starts one more worker, up to the maximum
 * size. The monitor calls state() to shrink the pool back toward its initial size and to report an
 * empty pool, no idle workers, or tasks running over 60 seconds; rectify() drops dead workers and
 * refills the pool. The queue's monitor guards the queue, the idle count and each worker's
 * task/lastRun pair, while the myThreads monitor guards the worker list.
 */
package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fMonitor;
import com.zalvavio.foundation.base.fMonitorState;
import com.zalvavio.foundation.base.fMonitorable;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.fCircularQueue;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fConnectionAsyncReadHandler;
import com.zalvavio.foundation.memory.fMemoryManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class fThreadPool implements fMonitorable
{
    /**
     * Every worker created and not yet removed; it is changed only while holding its own monitor,
     * and closed workers stay in it until state() or rectify() removes them.
     */
    private ArrayList<WorkerThread> myThreads;
    private fCircularQueue<fTask> myTaskQueue;
    private int myThreadCounter;
    /**
     * Number of workers currently inside the waiting section of runLoop; it is changed only under
     * the queue lock but read elsewhere without it.
     */
    private int myIdleThreadCount;
    /**
     * Growth limit checked in runLoop; the four-argument constructor makes it at least the minimum
     * size.
     */
    private int myMaxPoolSize;
    /**
     * Size the pool is filled up to by initialisePool and trimmed back to by state(); at least 1
     * when set by the constructor.
     */
    private int myInitialPoolSize;
    private String myName;
    private long myTotalAddedTasks;
    private int myPriority;
    /**
     * When true, state() skips the no-idle and stalled-task checks.
     */
    private boolean allowStalledTasks;

    private static fThreadPool sMyThreadPool = null;
	/**
	 * Counts stalled workers seen across state() calls and is reset to 0 when a busy worker under
	 * 60 seconds is seen; the application is told of a stall only on the call where it equals
	 * exactly 5.
	 */
	private int stalledCount;
	
	/**
	 * Name of thread pools that are excluded from monitoring in the fThreadPool.state()
	 * method.
	 */
	private static String sMyExcludedThreadPools[] = 
	{
		"HTTP-Plugins",
		"Inter Realm Connection Pool"
	};

    /**
     * Ticks a worker must have gone since its last task started before closeIfIdle may stop it;
     * 60000 by default.
     */
    private long closeIfIdleTimeout = 60000;

    /**
     * Created lazily under the class lock, so only one common pool exists: it starts with 1 worker
     * and can grow to 5.
     */
    public synchronized static fThreadPool getCommonThreadPool() 
    {
		if (sMyThreadPool == null) 
		{
	    	sMyThreadPool = new fThreadPool("CommonPool", 1, 5);
		}
		return sMyThreadPool;
    }

    void setCloseIfIdleTimout(long aValue)
    {
        closeIfIdleTimeout = aValue;
    }

    long getCloseIfIdleTimout()
    {
        return closeIfIdleTimeout;
    }

    public static fThreadPool getReadPool()
    {
        return fConnectionAsyncReadHandler.getReadPool();
    }
    public static fThreadPool getWritePool()
    {
        return fProcessPooledQueue.getWritePool();
    }

    /**
     * Fixed-size pool: minimum and maximum are the same.
     */
    public fThreadPool(String aName, int aSize)
    {
        this(aName, aSize, aSize);
    }

    public fThreadPool(String aName, int aMinSize, int aMaxSize)
    {
        this(aName, aMinSize, Thread.MIN_PRIORITY, aMaxSize);
    }

    /**
     * Example: min 0, max 3 gives max 3 and initial size 1; min 4, max 2 gives max 4 and initial
     * size 4. Workers start running inside initialisePool, before the pool is registered with the
     * monitor.
     */
    public fThreadPool(String aName, int aMinSize, int aPriority, int aMaxSize)
    {
        myMaxPoolSize = Math.max(aMinSize, aMaxSize);
        myInitialPoolSize = Math.max(1, aMinSize);
        myName = aName;
        myPriority = aPriority;
        myThreads = new ArrayList<WorkerThread>();
        myTaskQueue = new fCircularQueue<fTask>(1024, false, true);
        initialisePool();
        fMonitor.getInstance().add(this);
    }

    /**
     * Builds a snapshot of tasks being run now; worker.task is read without the queue lock, so a
     * listed task may already have finished.
     */
    public List<fTask> getActiveTasks()
    {
        ArrayList<fTask> tasks = new ArrayList<fTask>();
        synchronized (myThreads)
        {
            for (WorkerThread worker : myThreads)
            {
                if (worker.task != null)
                {
                    tasks.add(worker.task);
                }
            }
        }
        return tasks;
    }

    /**
     * Returns true if any worker in the list wraps aThread, as judged by isThread.
     */
    boolean isPoolMember(Thread aThread)
    {
        synchronized(myThreads)
        {
            for (int i = 0; i != myThreads.size(); i++)
            {
                if (myThreads.get(i).isThread(aThread))
                {
                    return true;
                }
            }
        }
        return false;        
    }

    public void setAllowStalledTasks(boolean aValue)
    {
        allowStalledTasks = aValue;
    }

    /**
     * Gets the max size of the thread pool
     * 
     * @return Returns the maxPoolSize.
     */
    public int getMaxThreadCount()
    {
        return myMaxPoolSize;
    }

    public String getName()
    {
        return myName;
    }

    public int getIdleCount()
    {
        return myIdleThreadCount;
    }

    /**
     * Counts only tasks still waiting in the queue, not those being run.
     */
    public int getTaskQueue()
    {
        synchronized (myTaskQueue)
        {
            return myTaskQueue.size();
        }
    }

    /**
     * Sets each worker's canRun to false and interrupts it, then notifyAll wakes any worker
     * blocked in wait so it sees canRun and returns. reset discards tasks still queued. Errors are
     * printed only when error logging is on.
     */
    public void close()
    {
        try
        {
            fMonitor.getInstance().del(this);
            synchronized (myThreads)
            {
                for (WorkerThread thread:myThreads)
                {
                    thread.close();
                }
            }
            synchronized (myTaskQueue)
            {
                myTaskQueue.notifyAll();
                myTaskQueue.reset();
            }
        }
        catch (Throwable t)
        {
            if (fConstants.logger.isErrorEnabled())
                t.printStackTrace();
        }
    }

    /**
     * No check against the minimum or the current size; existing workers are not stopped here.
     */
    public void setMaxSize(int maxPoolSize)
    {
        this.myMaxPoolSize = maxPoolSize;
    }

    /**
     * Raising the minimum above the maximum raises the maximum too, and the missing workers start
     * at once. Lowering it stops nothing now; state() trims later.
     */
    public void setMinimumSize(int aSize)
    {
        if (myMaxPoolSize < aSize) 
        {
            setMaxSize(aSize);
        }
        myInitialPoolSize = aSize;
        initialisePool();
    }

    public int getQueueSize()
    {
        return getTaskQueue();
    }

    public int getSize()
    {
        synchronized (myThreads)
        {
            return myThreads.size();
        }
    }

    /**
     * notify wakes a single waiting worker, which is enough because each added task can be taken
     * by only one worker.
     */
    public void addTask(fTask process)
    {
        synchronized(myTaskQueue)
        {
            myTaskQueue.put(process);
            myTaskQueue.notify();
            myTotalAddedTasks++;
        }
    }

    public long getTotalAddedTasks()
    {
        return myTotalAddedTasks;
    }

    /**
     * Runs every check and returns FAIL if any of them flagged a problem, otherwise OK.
     */
    public fMonitorState state()
    {
        boolean result = false;
        synchronized (myThreads)
        {
            // Are there threads in this pool ??
            if (myThreads.size() == 0)
            {
                fConstants.logger.error("ThreadPool: <" + myName + "> there are no threads in this pool");
                result = true;
            }

            
            // Is it possible to trim the pool back down ?
            if ((myIdleThreadCount > 0) && (myThreads.size() > myInitialPoolSize))
            {
                Iterator<WorkerThread> it = myThreads.iterator();
                while (it.hasNext() && myThreads.size() > myInitialPoolSize)
                {
                    // closeIfIdle has already stopped the worker when it returns true, so the
                    // iterator removes it without disturbing the walk.
                    if (it.next().closeIfIdle())
                    {
                        it.remove();
                    }
                }
            }
        }

        if (!allowStalledTasks)
        {
            // Are all the threads busy ??
            if ((myIdleThreadCount == 0) && (!myName.equals("ReadPool")))
            {
                fConstants.logger.error("ThreadPool: <" + myName + "> has no idle threads");
                result = true;
            }

            // Are any of the threads stalled.
            long currTime = fTimer.getTicks();

			boolean shouldTestStall = true;
			// Names in sMyExcludedThreadPools are matched ignoring case and skip the stall check.
			for (String tpName : sMyExcludedThreadPools)
			{
				if (myName.equalsIgnoreCase(tpName)) 
				{
					shouldTestStall = false;
					break;
				}
			}
			
			if (shouldTestStall)
			{
	            int i=0;
	            synchronized (myThreads)
	            {
	                while (i < myThreads.size())
	                {
	                    WorkerThread worker = myThreads.get(i++);
	                    // startTime is non-zero only while the worker is running a task.
	                    if (worker.startTime != 0)
	                    {
	                        // A thread has been active for over 60 seconds
	                        if (((currTime - worker.startTime) > (60 * 1000)))
	                        {
	                            // Tasks that are fLongLivedTask may run past 60 seconds without
	                            // being counted.
	                            if ((worker.task != null) && (!(worker.task instanceof fLongLivedTask)))
	                            {
	                                stalledCount++;
	                                result = true;
	                                fConstants.logger.error("ThreadPool: <" + myName + "> (" + myIdleThreadCount
	                                                + ") has been active for over 60 seconds running "
	                                                + worker.task.getClass().toString());
	                            }
	                            else
	                            {
	                                if (worker.task == null) 
	                                {
	                                    stalledCount++;
	                                    result = true;
	                                    fConstants.logger.error("ThreadPool: <" + myName
	                                                    + "> (" + myIdleThreadCount
	                                                    + ") has been active for over 60 seconds running a null task");
	                                }
	                            }
	                            // Compared for equality, so reportThreadPoolStall fires once as
	                            // the count reaches 5 and not again until a reset lets it climb
	                            // back to 5.
	                            if (stalledCount == 5)
	                            {
	                                fBaseApplication.getApplication().reportThreadPoolStall(myName, worker.task);
	                            }
	                        }
	                        else 
	                        {
	                            stalledCount = 0;
	                        }
	                    }
	                }
	            }
            }
        }
        return result == true ? fMonitorState.FAIL : fMonitorState.OK;
    }

    /**
     * Drops workers whose threads are no longer alive once the age test passes, then refills the
     * pool. An idle worker has startTime 0, so it passes the age test once the tick count is above
     * 60000.
     */
    public void rectify() throws Exception
    {
        synchronized (myThreads)
        {
            long currTime = fTimer.getTicks();
            Iterator<WorkerThread> it = myThreads.iterator();
            while (it.hasNext())
            {
                WorkerThread worker = it.next();
                boolean doRemove = false;
                if (((currTime - worker.startTime) > (60 * 1000)))
                {
                    if (!worker.isAlive())
                    {
                        fConstants.logger.error("ThreadPool: <" + myName + "> thread has died will restart now");
                        doRemove = true;
                    }
                    if (doRemove) {
                        it.remove();
                    }
                }
            }
            // Replacement workers get new indexes from myThreadCounter, so their names do not
            // reuse old ones.
            initialisePool();
        }
    }

    private void initialisePool()
    {
        synchronized (myThreads)
        {
            // Callers may already hold this lock; Java monitors are re-entrant.
            while (myThreads.size() < myInitialPoolSize)
            {
                addWorkerThread();
            }
        }
    }

    /**
     * The caller must hold the myThreads lock; the new worker is named "name:index" and starts at
     * once.
     */
    private void addWorkerThread()
    {
        myThreads.add(new WorkerThread(myName, myThreadCounter++, myPriority));
    }
    
    /**
     * One pool thread that loops in runLoop, taking tasks from the enclosing pool's queue until
     * canRun is cleared.
     */
    class WorkerThread extends fThread
    {
        /**
         * Volatile so that a canRun cleared by close on another thread is seen by the worker.
         */
        volatile boolean canRun = true;

        /**
         * Tick at which the current task started, 0 between tasks; state() and rectify() read it
         * without a lock.
         */
        long startTime = 0;

        fTask task = null;

        /**
         * Start tick of the last finished task; a worker that has never run a task keeps 0.
         */
        long lastRun;

        WorkerThread(String name, int index, int aPriority)
        {
            super();
            // Daemon, so workers do not keep the JVM alive; the thread starts from the
            // constructor.
            setDaemon(true);
            setPriority(aPriority);
            setName(name + ":" + index);
            start();
        }

        /**
         * The interrupt breaks a wait on the queue, and runLoop then sees canRun false.
         */
        public void close()
        {
            canRun = false;
            Thread t = getNative();
            if (t != null) t.interrupt();
        }

        long getLastRun()
        {
            return lastRun;
        }

        /**
         * Precedence makes the test (idle too long AND no task) OR dead. Example: timeout 60000,
         * lastRun 10000, now 80000: 70000 > 60000 with task null, so the worker is closed. The
         * queue lock keeps task and lastRun from changing during the test.
         */
        boolean closeIfIdle()
        {
            synchronized (fThreadPool.this.myTaskQueue)
            {
                if (((fTimer.getTicks() - getLastRun()) > closeIfIdleTimeout) && (task == null) || (!isAlive()))
                    {
                        close();
                        return true;
                    }
                return false;
            }
        }

        private void runLoop()
        {
            while (canRun)
            {
                synchronized (fThreadPool.this.myTaskQueue)
                {
                    // The worker counts as idle for the whole locked section, even when a task is
                    // already waiting.
                    fThreadPool.this.myIdleThreadCount++;
                    while (canRun && (fThreadPool.this.myTaskQueue.size() == 0))
                    {
                        try
                        {
                            // wait releases the queue lock while blocked. An InterruptedException
                            // is ignored, and the loop rechecks canRun and the queue.
                            fThreadPool.this.myTaskQueue.wait();
                            // If the interrupt flag is still set after waking, the wake-up is
                            // passed on to another waiting worker.
                            if (Thread.currentThread().isInterrupted())
                            {
                                fThreadPool.this.myTaskQueue.notify();
                            }

                        }
                        catch (InterruptedException ie)
                        {
                        }
                    }
                    if (!canRun)
                    {
                        fThreadPool.this.myIdleThreadCount--;
                        return;
                    }
                    // Reached only with canRun true and the queue non-empty, so a task is taken
                    // here.
                    if ((fThreadPool.this.myTaskQueue.size() != 0) && (canRun))
                    {
                        task = fThreadPool.this.myTaskQueue.get();
                    }
                    fThreadPool.this.myIdleThreadCount--;
                }

                // Read without the lock as a quick filter, then checked again under the myThreads
                // lock. Example: max 5, 3 workers, this was the only idle one, so a fourth worker
                // starts.
                if (fThreadPool.this.myIdleThreadCount == 0)
                {
                    synchronized (fThreadPool.this.myThreads)
                    {
                        if (canRun && fThreadPool.this.myIdleThreadCount == 0
                                        && fThreadPool.this.myThreads.size() < fThreadPool.this.myMaxPoolSize)
                        {
                            addWorkerThread();
                        }
                    }
                }

                if (task != null)
                {
                    // Set before running so state() can measure how long the task takes.
                    startTime = fTimer.getTicks();
                    executeTask(task);
                    // task and lastRun are cleared and set under the queue lock so closeIfIdle
                    // sees them as a pair.
                    synchronized(fThreadPool.this.myTaskQueue)
                    {
                        task = null;
                        lastRun = startTime;
                    }

                    startTime = 0;
                }
            }
        }

        /**
         * Logs errors and does not rethrow them, so the worker keeps looping. An OutOfMemoryError
         * is passed to the application and the memory manager. reQueue is asked even after a
         * failed run, and a true answer puts the task at the back of this pool's queue.
         */
        private void executeTask(fTask task)
        {
            try
            {
                task.execute();
            }
            catch (OutOfMemoryError oom)
            {
                fBaseApplication.getApplication().memoryError("OutOfMemoryException in " + getName());
                fMemoryManager.getInstance().handleOutOfMemoryException(oom);
            }
            catch (Throwable e)
            {
                fConstants.logger.error("ThreadPool: Task exception below : " + getName());
                fConstants.logger.error(e);
            }
            try
            {
                if (task.reQueue())
                {
                    fThreadPool.this.addTask(task);
                }
            }
            catch (Throwable e)
            {
                fConstants.logger.error("ThreadPool: Task exception below : " + getName());
                fConstants.logger.error(e);
            }
        }
        
        /**
         * Anything that escapes runLoop is logged and the thread ends; a dead worker is later
         * removed by closeIfIdle or rectify.
         */
        public void run()
        {
            try
            {
                runLoop();
            }
            catch (Throwable t)
            {
                fConstants.logger.error(t);
            }
        }
    }

    /**
     * Looks only at queued tasks, not those running.
     */
    public boolean contains(fTask process)
    {
        synchronized (myTaskQueue)
        {
            return myTaskQueue.contains(process);
        }
    }
}
