package com.zalvavio.foundation.base;

import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Optional timing statistics, switched on with -DuseStats=true. Each statistic slot keeps a count
 * of samples and their summed duration in nanoseconds.
 */
public final class fStatsManager {

	/** True when statistics are collected. */
	public static final boolean useStats = Boolean.getBoolean("useStats");

	/**
	 * Valid slots are 0 to 15; any other index throws IndexOutOfBoundsException.
	 */
	private static final int SLOTS = 16;
	private static final AtomicLongArray sCounts = new AtomicLongArray(SLOTS);
	private static final AtomicLongArray sTotals = new AtomicLongArray(SLOTS);

	private fStatsManager() {
	}

	/** Records one sample of the given duration (ns) in the given slot. */
	public static void update(int slot, long nanos) {
		// Count and total are updated separately without a lock, so a reader can briefly see them
		// out of step.
		sCounts.incrementAndGet(slot);
		sTotals.addAndGet(slot, nanos);
	}

}
