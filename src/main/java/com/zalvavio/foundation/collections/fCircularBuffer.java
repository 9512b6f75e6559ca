package com.zalvavio.foundation.collections;

/**
 * Bounded ring, used as a pool of reusable objects: get returns null when it is empty and put
 * drops the object when it is full. The three-argument form can be made growable to serve as a
 * queue.
 */
public class fCircularBuffer<T> extends fCircularQueue<T> {

	/** Creates a fixed-size buffer. */
	public fCircularBuffer(int size) {
		// Fixed capacity: a full pool discards returned objects instead of growing.
		super(size, false, false);
	}

	/** Creates a buffer; see fCircularQueue(int, boolean, boolean). */
	public fCircularBuffer(int size, boolean shrink, boolean grow) {
		super(size, shrink, grow);
	}
}
