package com.zalvavio.foundation.collections;

/**
 * Fixed-size locked ring shared between threads: pop returns null when empty and put drops the
 * item when full.
 */
public class fLockingCircularQueue<T> extends fCircularQueue<T> {

	/** Creates a ring holding at most size items. */
	public fLockingCircularQueue(int size) {
		// Never resizes, so it holds at most size items.
		super(size, false, false);
	}
}
