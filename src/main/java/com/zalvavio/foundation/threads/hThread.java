package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.vm.VMHelper;

/**
 * The JVM thread behind an fThread. When the fThread's run ends, the hThread offers itself to
 * fThread's reuse pool and its JVM thread waits for the next owner; a JVM thread left idle for a
 * minute ends, and a later start makes a new one.
 */
public class hThread implements Runnable {

	private static final long IDLE_TIMEOUT = 60000;

	/** True when the current name was set by the owner (not a placeholder). */
	public volatile boolean nameSet;

	private fThread myOwner;
	private boolean isStarted;
	private Thread myNative;
	private String myName = "fThread";
	private int myPriority = Thread.NORM_PRIORITY;

	/** Binds the hThread to a new owner; it runs once start is called. */
	public synchronized void reset(fThread owner) {
		myOwner = owner;
		isStarted = false;
	}

	/** Starts running the owner's code, on the idle JVM thread or on a new one. */
	public synchronized void start() {
		if (myOwner == null || isStarted) {
			// One start per binding; reset allows the next.
			throw new IllegalThreadStateException("Thread already started or not bound");
		}
		isStarted = true;
		// An idle JVM thread is woken and reused. A new one is made only when there is none or it
		// has ended.
		if (myNative == null || !myNative.isAlive()) {
			myNative = VMHelper.allocateThread(this);
			// Daemon, so idle pooled threads do not keep the JVM running.
			myNative.setDaemon(true);
			myNative.setName(myName);
			myNative.setPriority(myPriority);
			myNative.start();
		} else {
			// Wakes the wait in run, which then picks up the new owner.
			notifyAll();
		}
	}

	/** Called when the owner's run has ended: unbinds the owner and offers this for reuse. */
	public void stop() {
		synchronized (this) {
			myOwner = null;
			isStarted = false;
		}
		// Offered only after unbinding, so the pool never holds an hThread still bound to an
		// owner.
		fThread.putStoredThread(this);
	}

	/** JVM thread loop: runs each owner it is started for, ends when idle too long. */
	public void run() {
		while (true) {
			fThread owner;
			synchronized (this) {
				// The deadline is set once per idle period, so wakeups and interrupts do not
				// extend the minute.
				long end = System.currentTimeMillis() + IDLE_TIMEOUT;
				while (!isStarted || myOwner == null) {
					long left = end - System.currentTimeMillis();
					if (left <= 0) {
						// Cleared under the lock, so a later start sees no thread and makes a new
						// one.
						myNative = null;
						return;
					}
					try {
						wait(left);
					} catch (InterruptedException e) {
						// keep waiting for an owner
					}
				}
				// The owner is read under the lock but run outside it, so start, setName and the
				// other methods are not blocked while it runs.
				owner = myOwner;
			}
			try {
				owner.localRun();
			} catch (Throwable t) {
				// the owner's failure must not end the reusable thread
			}
		}
	}

	public synchronized void setName(String name) {
		myName = name;
		if (myNative != null) {
			myNative.setName(name);
		}
	}

	public synchronized String getName() {
		return myName;
	}

	public synchronized void setPriority(int priority) {
		myPriority = priority;
		if (myNative != null) {
			myNative.setPriority(priority);
		}
	}

	/** True while the owner's code is running. */
	public synchronized boolean isAlive() {
		// False between owners, even while the JVM thread waits for reuse.
		return isStarted && myNative != null && myNative.isAlive();
	}

	/** True when the given thread is the JVM thread behind this one. */
	public synchronized boolean isThread(Thread thread) {
		return myNative != null && myNative == thread;
	}

	/** Returns the JVM thread, or null when none is running. */
	public synchronized Thread getNative() {
		return myNative;
	}
}
