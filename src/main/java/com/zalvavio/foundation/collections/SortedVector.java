package com.zalvavio.foundation.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

/**
 * A list of SortedObjects kept in ascending order without duplicates. Lookups by element, by key
 * object or by long key are binary searches, so every element must order consistently against
 * the keys it is searched with. Methods lock the vector.
 */
public class SortedVector<T extends SortedObject> {

	private final ArrayList<T> myItems;

	/** Creates an empty vector. */
	public SortedVector() {
		myItems = new ArrayList<T>();
	}

	/** Creates an empty vector with room for size elements. */
	public SortedVector(int size) {
		myItems = new ArrayList<T>(Math.max(0, size));
	}

	/** Returns the first index whose element is not less than the key. */
	private int lowerBound(Object key) {
		int lo = 0, hi = myItems.size();
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (myItems.get(mid).lessThan(key)) {
				lo = mid + 1;
			} else {
				hi = mid;
			}
		}
		return lo;
	}

	/** Returns the first index whose element is not less than the numeric key. */
	private int lowerBound(long key) {
		int lo = 0, hi = myItems.size();
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (myItems.get(mid).lessThan(key)) {
				lo = mid + 1;
			} else {
				hi = mid;
			}
		}
		return lo;
	}

	/**
	 * Inserts the element at its place in the order.
	 * @throws IllegalArgumentException "Duplicates not allowed" when an equal element is held,
	 * "Elements not in order" when the element does not order against its neighbours
	 */
	public synchronized void add(T item) {
		int idx = lowerBound(item);
		if (idx < myItems.size()) {
			T next = myItems.get(idx);
			if (next.equals(item) || item.equals(next)) {
				throw new IllegalArgumentException("Duplicates not allowed");
			}
			if (!item.lessThan(next)) {
				throw new IllegalArgumentException("Elements not in order");
			}
		}
		myItems.add(idx, item);
	}

	/** Returns the index of the element matching the key, or -1. */
	public synchronized int indexOf(Object key) {
		int idx = lowerBound(key);
		return idx < myItems.size() && myItems.get(idx).equals(key) ? idx : -1;
	}

	/** Returns the index of the element matching the numeric key, or -1. */
	public synchronized int findIdx(long key) {
		int idx = lowerBound(key);
		return idx < myItems.size() && myItems.get(idx).equals(key) ? idx : -1;
	}

	/** Returns the element matching the key (an element or a key object), or null. */
	public synchronized T find(Object key) {
		int idx = indexOf(key);
		return idx < 0 ? null : myItems.get(idx);
	}

	/** Returns the element matching the numeric key, or null. */
	public synchronized T find(long key) {
		int idx = findIdx(key);
		return idx < 0 ? null : myItems.get(idx);
	}

	/** Same as find(Object). */
	public T get(Object key) {
		return find(key);
	}

	/** Same as find(long). */
	public T get(long key) {
		return find(key);
	}

	/** Returns the index of the first element whose key is at or after the given key, or -1. */
	public synchronized int findNextNearest(long key) {
		int idx = lowerBound(key);
		return idx < myItems.size() ? idx : -1;
	}

	/** Returns the index of the last element whose key is at or before the given key, or -1. */
	public synchronized int findPreviousNearest(long key) {
		int idx = lowerBound(key);
		if (idx < myItems.size() && myItems.get(idx).equals(key)) {
			return idx;
		}
		return idx - 1;
	}

	/** Returns the element at the index. */
	public synchronized T elementAt(int index) {
		return myItems.get(index);
	}

	/** Returns the number of elements. */
	public synchronized int size() {
		return myItems.size();
	}

	/** Removes and returns the element at the index. */
	public synchronized T remove(int index) {
		return myItems.remove(index);
	}

	/** Removes and returns the element matching the key, or null. */
	public synchronized T remove(Object key) {
		int idx = indexOf(key);
		return idx < 0 ? null : myItems.remove(idx);
	}

	/** Removes and returns the element matching the numeric key, or null. */
	public synchronized T remove(long key) {
		int idx = findIdx(key);
		return idx < 0 ? null : myItems.remove(idx);
	}

	/** Removes every element. */
	public synchronized void removeAllElements() {
		myItems.clear();
	}

	/** Releases unused capacity. */
	public synchronized void trimToSize() {
		myItems.trimToSize();
	}

	/** Returns an enumeration over a snapshot of the elements, in order. */
	public synchronized Enumeration<T> elements() {
		return Collections.enumeration(new ArrayList<T>(myItems));
	}

	/**
	 * Makes this vector hold the elements of the newer one. Elements only here are removed and
	 * reported as deleted, elements only there are added and reported as added, and for elements
	 * in both the old one is kept and given to the manager's merge with the new one. The manager
	 * is called after the content has changed.
	 */
	public void merge(SortedVector<T> newer, MergeManager manager) {
		ArrayList<T> result = new ArrayList<T>();
		ArrayList<SortedObject> calls = new ArrayList<SortedObject>();
		ArrayList<T> theirs;
		synchronized (newer) {
			theirs = new ArrayList<T>(newer.myItems);
		}
		synchronized (this) {
			int i = 0, j = 0;
			while (i < myItems.size() || j < theirs.size()) {
				T mine = i < myItems.size() ? myItems.get(i) : null;
				T other = j < theirs.size() ? theirs.get(j) : null;
				if (mine != null && other != null && mine.equals(other)) {
					result.add(mine);
					calls.add(mine);
					calls.add(other);
					i++;
					j++;
				} else if (other == null || (mine != null && mine.lessThan(other))) {
					calls.add(mine);
					calls.add(null);
					i++;
				} else {
					result.add(other);
					calls.add(null);
					calls.add(other);
					j++;
				}
			}
			myItems.clear();
			myItems.addAll(result);
		}
		for (int k = 0; k < calls.size(); k += 2) {
			SortedObject mine = calls.get(k), other = calls.get(k + 1);
			if (other == null) {
				manager.deleted(mine);
			} else if (mine == null) {
				manager.added(other);
			} else {
				manager.merge(mine, other);
			}
		}
	}
}
