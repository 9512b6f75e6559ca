package com.zalvavio.foundation.vm;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The one place where the framework creates JVM threads and timers.
 */
public final class VMHelper {

	private VMHelper() {
	}

	/** Creates (does not start) a thread that runs the given code; callers set name and daemon. */
	public static Thread allocateThread(Runnable target) {
		return new Thread(target);
	}

	/** Creates a named timer whose thread is a daemon. */
	public static Timer getTimer(String name) {
		// A daemon thread, so a pending timer does not keep the JVM from exiting.
		return new Timer(name, true);
	}

	/** Runs the task on the timer after delay ms, then every period ms. */
	public static void schedule(Timer timer, TimerTask task, long delay, long period) {
		// Timer.schedule throws on a negative delay, so the delay is clamped to 0. The period must
		// still be positive.
		timer.schedule(task, Math.max(0, delay), period);
	}
}
