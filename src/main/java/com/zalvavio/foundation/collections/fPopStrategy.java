package com.zalvavio.foundation.collections;

/**
 * Decides which inner queue of a multi-queue an item is taken from.
 */
public interface fPopStrategy<T> {

	/** Removes and returns the next item, or null when all inner queues are empty. */
	T pop();

	/** Returns the item the next pop will return, or null when all inner queues are empty. */
	T top();
}
