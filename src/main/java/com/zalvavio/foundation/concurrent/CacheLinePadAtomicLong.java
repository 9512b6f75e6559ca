package com.zalvavio.foundation.concurrent;

import java.util.concurrent.atomic.AtomicLong;

/**
 * An AtomicLong followed by padding, so counters updated by different threads do not share a
 * cache line.
 */
public class CacheLinePadAtomicLong extends AtomicLong {

	private static final long serialVersionUID = 1L;
	/**
	 * Seven longs (56 bytes) after the 8-byte value fill a 64-byte line.
	 */
	long p1, p2, p3, p4, p5, p6, p7;

	/** Creates the counter with an initial value. */
	public CacheLinePadAtomicLong(long value) {
		super(value);
	}
}
