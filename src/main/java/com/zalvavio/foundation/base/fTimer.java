package com.zalvavio.foundation.base;

/**
 * Millisecond clock of the framework. Ticks come from the monotonic clock, so they never step back
 * when the wall clock is changed, and start out equal to the wall-clock time at class load.
 */
public final class fTimer {

	/**
	 * Example: wall clock 100000 ms and monotonic 5000 ms give an offset of 95000, so the first
	 * tick reads 100000.
	 */
	private static final long sOffset = System.currentTimeMillis() - System.nanoTime() / 1000000L;

	private fTimer() {
	}

	/** Returns the current tick in milliseconds. */
	public static long getTicks() {
		// The division truncates to whole milliseconds before the offset is added.
		return System.nanoTime() / 1000000L + sOffset;
	}

	/** Returns the wall-clock time in milliseconds since the epoch. */
	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Converts a wall-clock time (ms since the epoch) to the tick scale, removing the drift that
	 * built up between the two clocks since class load.
	 */
	public static long convertMillisToTick(long millis) {
		// Example: if the wall clock now reads 40 ms ahead of the ticks, a wall time of 1000
		// converts to tick 960.
		return millis - (System.currentTimeMillis() - getTicks());
	}
}
