/*
 * Schedules fScheduledTask objects in two ways. One-shot tasks sit in a priority queue ordered by
 * the tasks' own compare. A daemon thread sleeps on that queue until the head task's time and then
 * calls scheduleTaskExecution on it. A task with no thread pool is given the scheduler's
 * 2-to-10-thread worker pool. Recurring tasks are wrapped in TimerTasks on a shared timer and kept
 * in a map so they can be cancelled, and the monitor can restart the scheduler thread through
 * rectify.
 */
package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.base.fMonitor;
import com.zalvavio.foundation.base.fMonitorState;
import com.zalvavio.foundation.base.fMonitorable;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.vm.VMHelper;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.PriorityQueue;
import java.util.Timer;
import java.util.TimerTask;

public class fThreadScheduler implements fMonitorable, Runnable
{
    private final PriorityQueue<fScheduledTask> myScheduledTasks;
    /**
     * Cleared by close; the run loop checks it once per pass.
     */
    private boolean canRun = true;
    /**
     * Given by addTask to any task that has no pool of its own.
     */
    private fThreadPool myWorkerPool = new fThreadPool("Scheduler Worker Pool", 2, Thread.NORM_PRIORITY, 10);
    private Thread myThread;
    private Timer myStandardTimer;
    /**
     * Maps each recurring task to the TimerTask that runs it, so delReoccuringTask can find and
     * cancel it.
     */
    private LinkedHashMap<fScheduledTask, TaskWrapper> myMapping = new LinkedHashMap<fScheduledTask, TaskWrapper>();

    /**
     * Built when the class loads, which starts the scheduler thread then.
     */
    private static final fThreadScheduler sMySinglton = new fThreadScheduler("Task - Scheduler");

    private static class TaskComparator implements Comparator<fScheduledTask>
    {
        public int compare(fScheduledTask o1, fScheduledTask o2)
        {
            return o1.compare(o2);
        }
    }

    /**
     * Runs the task's execute directly on the timer's thread, not on the worker pool.
     */
    private class TaskWrapper extends TimerTask
    {
        private fScheduledTask myTask;

        TaskWrapper(fScheduledTask aTask)
        {
            super();
            this.myTask = aTask;
        }

        public void run()
        {
            myTask.execute();
        }
    }

    /**
     * The scheduler thread starts before the instance registers with the monitor.
     */
    protected fThreadScheduler(String name)
    {
        this.myStandardTimer = VMHelper.getTimer("Standard Timer");
        myScheduledTasks = new PriorityQueue<fScheduledTask>(11, new TaskComparator());
        myThread = VMHelper.allocateThread(this);
        myThread.setName(name);
        myThread.setDaemon(true);
        myThread.start();
        fMonitor.getInstance().add(this);
    }

    public boolean isPoolMember(Thread aThread)
    {
        return this.myWorkerPool.isPoolMember(aThread);
    }

    public static fThreadScheduler getInstance()
    {
        return sMySinglton;
    }

    /**
     * The same poll value is used for both the first delay and the repeat period.
     */
    public synchronized void addReoccuringTask(fScheduledTask task, long poll)
    {
        TaskWrapper tt = new TaskWrapper(task);
        myMapping.put(task, tt);
        VMHelper.schedule(myStandardTimer, tt, poll, poll);
    }

    /**
     * Does nothing for a task that was never added or was already removed.
     */
    public synchronized void delReoccuringTask(fScheduledTask task)
    {
        TaskWrapper tmr = myMapping.remove(task);
        if (tmr != null)
        {
            tmr.cancel();
        }
    }

    /**
     * Has no effect once the scheduler thread has polled the task from the queue.
     */
    public void delTask(fScheduledTask aTask)
    {
        synchronized (myScheduledTasks)
        {
            myScheduledTasks.remove(aTask);
        }
    }

    /**
     * Adding a task already in the queue reschedules it: it is removed before its time changes, so
     * the priority order stays correct. notifyAll then wakes the scheduler thread to recompute its
     * wait against the new head. In debug mode a duplicate add prints both the earlier stack and
     * the current one.
     */
    public void addTask(fScheduledTask task, long when)
    {
        if (Constants.sSchedulingDebug)
        {
            if (contains(task))
            {
                if (task.getAddedStack() != null)
                {
                    task.getAddedStack().printStackTrace();
                }
                Exception e = new Exception("Already added " + task.getName());
                e.fillInStackTrace();
                e.printStackTrace();
            }
            task.setAddedStack(new Exception("Added by " + task.getName()));
            task.getAddedStack().fillInStackTrace();
        }
        if (task.getThreadPool() == null)
        {
            task.setThreadPool(myWorkerPool);
        }
        synchronized (myScheduledTasks)
        {
            myScheduledTasks.remove(task);
            task.setTime(when);
            task.setScheduler(this);
            myScheduledTasks.offer(task);
            myScheduledTasks.notifyAll();
        }
    }

    public void setThreadPoolSize(int size)
    {
        myWorkerPool.setMaxSize(size);
    }

    public int getThreadPoolSize()
    {
        return myWorkerPool.getSize();
    }

    public void close()
    {
        canRun = false;
        myWorkerPool.close();
        fMonitor.getInstance().del(this);
    }

    /**
     * wait is -1 when the head must be looked at again. Example: head time 1500, now 1000, so wait
     * is 500; the next pass sleeps up to 500 ticks or until addTask notifies, then resets to -1
     * and checks again. An empty queue waits with Long.MAX_VALUE until notified.
     */
    public void run()
    {
        long wait = -1;
        while (canRun)
        {
            synchronized (myScheduledTasks)
            {
                if (wait == -1 && myScheduledTasks.size() != 0)
                {
                    long time = myScheduledTasks.peek().getTime();
                    if (time <= fTimer.getTicks())
                    {
                        // The task is removed from the queue before it is handed on, and this
                        // happens while the queue lock is still held.
                        myScheduledTasks.poll().scheduleTaskExecution();
                        wait = -1;
                    }
                    else
                    {
                        wait = time - fTimer.getTicks();
                        // Covers the tick count moving past the head time between the two reads.
                        if (wait <= 0)
                            wait = -1;
                    }
                }
                else
                {
                    try 
                    {
                        myScheduledTasks.wait(wait >= 0 ? wait : Long.MAX_VALUE);
                    } 
                    catch (InterruptedException ie)
                    {
                    }
                    wait = -1;
                }
            }
        }
    }

    /**
     * PriorityQueue.toArray gives the tasks in no particular order, not in time order.
     */
    public fScheduledTask[] listTasks()
    {
        synchronized (myScheduledTasks)
        {
            return myScheduledTasks.toArray(new fScheduledTask[myScheduledTasks.size()]);
        }
    }

    /**
     * Read without the queue lock, unlike the other queue accessors.
     */
    public int size()
    {
        return myScheduledTasks.size();
    }

    public fMonitorState state()
    {
        if (!myThread.isAlive())
        {
            fConstants.logger.error("fThreadScheduler: The main thread for the thread scheduler has exited");
            return fMonitorState.FAIL;
        }
        return fMonitorState.OK;
    }

    /**
     * Starts a new thread only when the old one has died, always under the name "Task - Scheduler"
     * whatever name the constructor used.
     */
    public void rectify() throws Exception
    {
        if (!myThread.isAlive())
        {
            myThread = VMHelper.allocateThread(this);
            myThread.setName("Task - Scheduler");
            myThread.setDaemon(true);
            myThread.start();
        }
    }

    public boolean contains(fScheduledTask task)
    {
        synchronized (myScheduledTasks)
        {
            return myScheduledTasks.contains(task);
        }
    }
}
