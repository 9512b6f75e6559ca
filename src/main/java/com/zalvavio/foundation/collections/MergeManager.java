package com.zalvavio.foundation.collections;

/**
 * Told of each difference found when a SortedVector is merged with a newer copy.
 */
public interface MergeManager {

	/** An element present only in the newer copy has been added. */
	void added(SortedObject item);

	/** An element missing from the newer copy has been removed. */
	void deleted(SortedObject item);

	/** An element present in both copies: the old one is kept, the new one is offered to it. */
	void merge(SortedObject oldItem, SortedObject newItem);
}
