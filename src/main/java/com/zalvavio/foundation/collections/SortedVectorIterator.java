package com.zalvavio.foundation.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over a SortedVector in order, by index; remove removes the last element returned.
 */
public class SortedVectorIterator<T extends SortedObject> implements Iterator<T> {

	private final SortedVector<T> myVector;
	private int myNext;

	/** Creates an iterator starting at the first element. */
	public SortedVectorIterator(SortedVector<T> vector) {
		myVector = vector;
	}

	public boolean hasNext() {
		// Reads the size each time, so elements removed elsewhere shorten the walk.
		return myNext < myVector.size();
	}

	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return myVector.elementAt(myNext++);
	}

	public void remove() {
		if (myNext == 0) {
			throw new IllegalStateException();
		}
		// Steps back so the element that shifts into the removed index is returned next.
		myVector.remove(--myNext);
	}
}
