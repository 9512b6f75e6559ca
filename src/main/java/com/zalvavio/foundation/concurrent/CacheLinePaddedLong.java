package com.zalvavio.foundation.concurrent;

/**
 * A volatile long kept on its own cache line (padded on both sides) so that writes to nearby
 * fields by other threads do not slow its readers. It has one writer at a time: getAndincrement
 * is not atomic.
 */
public final class CacheLinePaddedLong {

	long p1, p2, p3, p4, p5, p6, p7;
	private volatile long myValue;
	long q1, q2, q3, q4, q5, q6, q7;

	/** Creates the value. */
	public CacheLinePaddedLong(long value) {
		myValue = value;
	}

	public long get() {
		return myValue;
	}

	public void set(long value) {
		myValue = value;
	}

	/** Returns the value and adds one (single writer). */
	public long getAndincrement() {
		// The read and the write are separate volatile steps: two callers at 5 may both return 5
		// and store 6.
		long value = myValue;
		myValue = value + 1;
		return value;
	}
}
