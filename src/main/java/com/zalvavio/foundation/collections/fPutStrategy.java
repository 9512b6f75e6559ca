package com.zalvavio.foundation.collections;

/**
 * Decides which inner queue of a multi-queue an item goes to.
 */
public interface fPutStrategy<T> {

	/** Adds the item to the inner queue chosen for it. */
	void put(T value);
}
