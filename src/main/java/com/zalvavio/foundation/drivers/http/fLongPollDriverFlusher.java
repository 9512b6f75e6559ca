package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.fConstants;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Runs long-poll tasks when their timeout passes. A background daemon thread, started with the
 * first task, looks at the queued tasks every few milliseconds (a task's timeout may be moved
 * while it is queued) and runs, outside its lock, each task that is due; a run task leaves the
 * queue.
 */
public class fLongPollDriverFlusher implements Runnable {
	private static final long sMaxWait = 10;
	/**
	 * Insertion order makes due tasks run in the order they were added. Adding a task that is
	 * already queued does nothing.
	 */
	private final LinkedHashSet<fLongPollTask> myTasks = new LinkedHashSet<>();
	private Thread myThread;

	/**
	 * Queues a task, to run once its timeout has passed.
	 * @param aTask the task
	 */
	public synchronized void add(fLongPollTask aTask) {
		myTasks.add(aTask);
		if (myThread == null) {
			myThread = new Thread(this, "LongPollFlusher");
			myThread.setDaemon(true);
			myThread.start();
		}
		// This wakes the flusher so a new task is looked at at once, not after the one second idle
		// wait.
		notify();
	}

	/**
	 * Takes a task off the queue without running it.
	 * @param aTask the task
	 */
	public synchronized void del(fLongPollTask aTask) {
		myTasks.remove(aTask);
	}

	/**
	 * @param aTask the task
	 * @return true if the task is queued
	 */
	public synchronized boolean contains(fLongPollTask aTask) {
		return myTasks.contains(aTask);
	}

	/** The flusher loop: collects the due tasks and runs them. */
	public void run() {
		List<fLongPollTask> due = new ArrayList<>();
		while (true) {
			synchronized (this) {
				try {
					// An empty queue is rechecked every second and a busy one every 10 ms, so a
					// task runs roughly up to 10 ms after its timeout.
					wait(myTasks.isEmpty() ? 1000 : sMaxWait);
				} catch (InterruptedException e) {
					return;
				}
				long now = System.currentTimeMillis();
				for (fLongPollTask t : myTasks) {
					if (t.getTimeout() <= now) {
						due.add(t);
					}
				}
				// Due tasks leave the queue before they run, so del or contains called during a
				// run already finds them gone.
				myTasks.removeAll(due);
			}
			// Tasks run outside the lock so a slow task doesn't block add and del. A task that
			// throws is logged and the rest still run.
			for (fLongPollTask t : due) {
				try {
					t.run();
				} catch (Throwable e) {
					fConstants.logger.warn(e);
				}
			}
			due.clear();
		}
	}
}
