package com.zalvavio.foundation.collections.fast;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The part the open-addressed maps of this package share: values and slot states in arrays,
 * linear probing for a free slot, growth, removal and the iterators. A subclass holds its keys in
 * an array of type A (a primitive array needs no boxing) and probes for a key itself. Removed
 * slots are marked deleted (not shifted), which keeps iterators valid while entries are removed
 * through them or through the map. Not thread safe.
 *
 * @param <A> the key array type
 * @param <V> the value type
 */
abstract class AbstractOpenAddressingHashMap<A, V> {

	/**
	 * FREE is 0, so a newly allocated state array is all free.
	 */
	static final byte FREE = 0, USED = 1, DELETED = 2;

	A myKeys;
	Object[] myValues;
	byte[] myStates;
	private int mySize;
	/**
	 * Deleted slots still sit in probe chains, so they count towards the load limit until a rehash
	 * drops them.
	 */
	private int myDeleted;

	AbstractOpenAddressingHashMap(int expected) {
		allocate(expected);
	}

	/** Returns a new key array of the given length. */
	abstract A newKeys(int capacity);

	/** Puts the entry of the given slot of an old key array into the grown map. */
	abstract void reinsert(A keys, int slot, V value);

	private void allocate(int expected) {
		// A power of two, at least 16 and at least twice expected, so probing wraps with a mask.
		// Example: expected 20 gives 64.
		int capacity = 16;
		while (capacity < expected * 2) {
			capacity <<= 1;
		}
		myKeys = newKeys(capacity);
		myValues = new Object[capacity];
		myStates = new byte[capacity];
		myDeleted = 0;
	}

	/** Stores the value in the used slot i and returns the value it replaced. */
	V replace(int i, V value) {
		V old = uncheckedValue(myValues[i]);
		myValues[i] = value;
		return old;
	}

	/** Grows the arrays when one more entry would fill more than three quarters of them. */
	void makeRoom() {
		// The load counts used and deleted slots. Example: with 16 slots a 13th entry would pass
		// 12, so the arrays grow first.
		if ((mySize + myDeleted + 1) * 4 > myStates.length * 3) {
			rehash();
		}
	}

	/**
	 * Stores the value of a new entry in the first slot not in use from the given one on, and
	 * returns that slot (the caller stores the key there).
	 */
	int claim(int start, V value) {
		// makeRoom must run first so that a slot not in use exists; otherwise this loop never
		// ends.
		int mask = myStates.length - 1;
		int i = start;
		while (myStates[i] == USED) {
			i = (i + 1) & mask;
		}
		// Reusing a deleted slot lowers the deleted count.
		if (myStates[i] == DELETED) {
			myDeleted--;
		}
		myValues[i] = value;
		myStates[i] = USED;
		mySize++;
		return i;
	}

	private void rehash() {
		A keys = myKeys;
		Object[] values = myValues;
		byte[] states = myStates;
		// Sized for the live entries plus the one being added; deleted slots are dropped. Example:
		// 12 entries give 32 slots.
		allocate(mySize + 1);
		// Reset because reinsert adds each entry back.
		mySize = 0;
		for (int i = 0; i < states.length; i++) {
			if (states[i] == USED) {
				reinsert(keys, i, uncheckedValue(values[i]));
			}
		}
	}

	@SuppressWarnings("unchecked")
	V uncheckedValue(Object value) {
		return (V) value;
	}

	/** Empties the used slot i and returns its value. */
	V removeAt(int i) {
		V old = uncheckedValue(myValues[i]);
		myValues[i] = null;
		// Marked deleted, not free, so entries further along the same probe chain stay reachable
		// and iterator positions stay valid.
		myStates[i] = DELETED;
		mySize--;
		myDeleted++;
		return old;
	}

	/** Returns the number of entries. */
	public int size() {
		return mySize;
	}

	/** Removes every entry. */
	public void clear() {
		// Keys are left in place; slots marked free count as empty.
		Arrays.fill(myStates, FREE);
		Arrays.fill(myValues, null);
		mySize = 0;
		myDeleted = 0;
	}

	/** Returns an iterator over the values; its remove removes the entry. */
	public Iterator<V> iterator() {
		return new ValueIterator();
	}

	/** Returns a live view of the values. */
	public Collection<V> values() {
		return new AbstractCollection<V>() {
			public Iterator<V> iterator() {
				return new ValueIterator();
			}

			public int size() {
				return mySize;
			}
		};
	}

	/** Walks the used slots in order; remove removes the entry of the last slot returned. */
	abstract class SlotIterator {
		/**
		 * Starts on the first used slot; a position equal to the array length means no more slots.
		 */
		private int myNext = advance(0);
		private int myLast = -1;

		private int advance(int from) {
			while (from < myStates.length && myStates[from] != USED) {
				from++;
			}
			return from;
		}

		public boolean hasNext() {
			return myNext < myStates.length;
		}

		int nextSlot() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			myLast = myNext;
			myNext = advance(myNext + 1);
			return myLast;
		}

		public void remove() {
			// Throws before the first next and when the slot was already removed, so an entry is
			// never removed twice.
			if (myLast < 0 || myStates[myLast] != USED) {
				throw new IllegalStateException();
			}
			removeAt(myLast);
		}
	}

	private final class ValueIterator extends SlotIterator implements Iterator<V> {
		public V next() {
			return uncheckedValue(myValues[nextSlot()]);
		}
	}
}
