package com.zalvavio.foundation.collections.fast;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * Map from primitive long keys to objects, held in open-addressed arrays with linear probing, so
 * lookups box nothing. Removed slots are marked deleted (not shifted), which keeps iterators valid
 * while entries are removed through them or through the map. Not thread safe.
 */
public class Long2ObjectOpenAddressingHashMap<V> extends AbstractOpenAddressingHashMap<long[], V> {

	/** Creates an empty map. */
	public Long2ObjectOpenAddressingHashMap() {
		this(16);
	}

	/** Creates an empty map with room for the given number of entries. */
	public Long2ObjectOpenAddressingHashMap(int expected) {
		super(expected);
	}

	@Override
	long[] newKeys(int capacity) {
		return new long[capacity];
	}

	@Override
	void reinsert(long[] keys, int slot, V value) {
		put(keys[slot], value);
	}

	private int slot(long key) {
		// With 16 slots the mask is 15, so only the low four bits pick the slot, and the length
		// must be a power of two. Xoring the two halves lets high key bits reach those low bits.
		long h = key * 0x9E3779B97F4A7C15L;
		return (int) (h ^ (h >>> 32)) & (myKeys.length - 1);
	}

	private int indexOf(long key) {
		int mask = myKeys.length - 1;
		// Deleted slots are probed past, so keys beyond a removed one stay reachable. Only a FREE
		// slot ends the search.
		for (int i = slot(key); ; i = (i + 1) & mask) {
			if (myStates[i] == FREE) {
				return -1;
			}
			if (myStates[i] == USED && myKeys[i] == key) {
				return i;
			}
		}
	}

	/** Returns the value for the key, or null. */
	public V get(long key) {
		int i = indexOf(key);
		return i < 0 ? null : uncheckedValue(myValues[i]);
	}

	/** Returns the value for the key, or null (also for a null key). */
	public V get(Long key) {
		return key == null ? null : get(key.longValue());
	}

	/** Returns true when the key is present. */
	public boolean containsKey(long key) {
		return indexOf(key) >= 0;
	}

	/** Stores the value under the key and returns the value it replaced, or null. */
	public V put(long key, V value) {
		int i = indexOf(key);
		if (i >= 0) {
			return replace(i, value);
		}
		// makeRoom may grow the arrays, so the slot is taken afterwards, under the new mask.
		makeRoom();
		myKeys[claim(slot(key), value)] = key;
		return null;
	}

	/** Removes the key and returns its value, or null when it was absent. */
	public V remove(long key) {
		int i = indexOf(key);
		return i < 0 ? null : removeAt(i);
	}

	/** Removes the key and returns its value, or null when it was absent (or the key null). */
	public V remove(Long key) {
		return key == null ? null : remove(key.longValue());
	}

	/** Returns a live view of the keys. */
	public KeySet keySet() {
		return new KeySet();
	}

	/** Live view of the keys of the map. */
	public final class KeySet extends AbstractSet<Long> {
		public KeyIterator iterator() {
			return new KeyIterator();
		}

		public int size() {
			return Long2ObjectOpenAddressingHashMap.this.size();
		}

		public boolean contains(Object key) {
			return key instanceof Long && containsKey((Long) key);
		}
	}

	/** Iterator over the keys; remove removes the entry. */
	public final class KeyIterator extends SlotIterator implements Iterator<Long> {
		public Long next() {
			return myKeys[nextSlot()];
		}
	}
}
