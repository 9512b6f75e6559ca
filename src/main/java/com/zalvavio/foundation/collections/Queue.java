package com.zalvavio.foundation.collections;

/**
 * Unbounded FIFO queue. The queue is its own monitor: callers put and pop under
 * synchronized(queue) and wait on it for items; pop returns null when empty.
 */
public class Queue<T> extends fCircularQueue<T> {

	/** Creates an empty queue. */
	public Queue() {
		// Starts with sixteen slots.
		this(16);
	}

	/** Creates an empty queue with room for size items before it grows. */
	public Queue(int size) {
		// Grows when full and shrinks as it empties, never below size.
		super(size, true, true);
	}
}
