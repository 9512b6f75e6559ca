package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.base.fTimer;

/**
 * A task run by the fThreadScheduler once its time is due. The scheduler hands it to its thread
 * pool; after it has run, reSchedule gives the delay (ms) before the next run, or a negative value
 * to stop.
 */
public abstract class fScheduledTask implements fTask {

	/**
	 * Volatile because it is set when the task is added and read on the scheduler's thread.
	 */
	private volatile long myTime;
	private fThreadPool myThreadPool;
	private fThreadScheduler myScheduler;
	private Exception myAddedStack;

	/** Creates a task run on the scheduler's worker pool. */
	protected fScheduledTask() {
	}

	/** Creates a task run on the given pool. */
	protected fScheduledTask(fThreadPool pool) {
		myThreadPool = pool;
	}

	/** Does the work of the task. */
	public abstract void execute();

	/** Returns the delay in ms before the task runs again, or a negative value to run no more. */
	public long reSchedule() {
		// By default a task runs once.
		return -1;
	}

	/** Schedules the next run if reSchedule asks for one; the task itself is never re-pooled. */
	public boolean reQueue() {
		long delay = reSchedule();
		fThreadScheduler scheduler = myScheduler;
		// A delay of 0 reschedules at once. A task whose scheduler was never set runs no more.
		if (delay >= 0 && scheduler != null) {
			scheduler.addTask(this, delay);
		}
		// Always false, so a pool never requeues the task itself. Repeats go only through the
		// scheduler, with their delay.
		return false;
	}

	/** Hands the due task to its thread pool (or runs it here when it has none). */
	public void scheduleTaskExecution() {
		fThreadPool pool = myThreadPool;
		if (pool != null) {
			pool.addTask(this);
		} else {
			// Without a pool the task runs on the calling thread, which is held until it finishes.
			// reQueue then follows, as it would after a pool run.
			execute();
			reQueue();
		}
	}

	/** Returns the name used in scheduler diagnostics. */
	public String getName() {
		return getClass().getName();
	}

	/** Returns the tick (ms) at which the task is due. */
	public long getTime() {
		return myTime;
	}

	/** Sets the task to be due delay ms from now. */
	public void setTime(long delay) {
		// The time is absolute. For example, at tick 5000 a delay of 250 makes the task due at
		// 5250.
		myTime = fTimer.getTicks() + delay;
	}

	/** Orders tasks by due time: negative when this one is due first. */
	public int compare(fScheduledTask other) {
		return Long.compare(myTime, other.myTime);
	}

	public fThreadPool getThreadPool() {
		return myThreadPool;
	}

	public void setThreadPool(fThreadPool pool) {
		myThreadPool = pool;
	}

	/** Records the scheduler that runs the task, used to re-add it. */
	public void setScheduler(fThreadScheduler scheduler) {
		myScheduler = scheduler;
	}

	/** Returns where the task was last added (scheduling debug only). */
	public Exception getAddedStack() {
		return myAddedStack;
	}

	public void setAddedStack(Exception stack) {
		myAddedStack = stack;
	}
}
