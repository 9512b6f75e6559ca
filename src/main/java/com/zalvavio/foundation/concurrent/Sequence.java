package com.zalvavio.foundation.concurrent;

/**
 * A padded atomic sequence counter, starting at 0 unless given a start value.
 */
public class Sequence extends CacheLinePadAtomicLong {

	/**
	 * AtomicLong is Serializable; this fixes the subclass's own stream version.
	 */
	private static final long serialVersionUID = 1L;

	/** Creates a sequence starting at 0. */
	public Sequence() {
		this(0L);
	}

	/** Creates a sequence starting at the given value. */
	public Sequence(long value) {
		super(value);
	}
}
