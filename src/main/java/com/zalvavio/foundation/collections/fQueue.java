package com.zalvavio.foundation.collections;

/**
 * A first-in first-out queue. pop and top return null when the queue is empty; callers that need
 * to wait for items wait on the queue object itself.
 */
public interface fQueue<T> {

	/** Adds an item at the tail. */
	void put(T value);

	/** Removes and returns the head item, or null when empty. */
	T pop();

	/** Returns the head item without removing it, or null when empty. */
	T top();

	/** Returns the number of items held. */
	int size();
}
