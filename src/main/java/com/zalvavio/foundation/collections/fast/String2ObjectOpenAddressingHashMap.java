package com.zalvavio.foundation.collections.fast;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Map from String keys to objects, held in open-addressed arrays with linear probing (no entry
 * objects). Removed slots are marked deleted (not shifted), which keeps iterators valid
 * while entries are removed through them or through the map. Not thread safe.
 */
public class String2ObjectOpenAddressingHashMap<V> extends AbstractOpenAddressingHashMap<String[], V> {

	/** Creates an empty map. */
	public String2ObjectOpenAddressingHashMap() {
		this(16);
	}

	/** Creates an empty map with room for the given number of entries. */
	public String2ObjectOpenAddressingHashMap(int expected) {
		super(expected);
	}

	@Override
	String[] newKeys(int capacity) {
		return new String[capacity];
	}

	@Override
	void reinsert(String[] keys, int slot, V value) {
		put(keys[slot], value);
	}

	private int slot(String key) {
		// Mixes the hashCode before masking; the mask needs a power-of-two key array.
		int h = key.hashCode() * 0x9E3779B9;
		return (h ^ (h >>> 16)) & (myKeys.length - 1);
	}

	private int indexOf(String key) {
		int mask = myKeys.length - 1;
		for (int i = slot(key); ; i = (i + 1) & mask) {
			if (myStates[i] == FREE) {
				return -1;
			}
			// Only USED slots hold a key, so equals is never called on an emptied slot. Deleted
			// slots are probed past, and a FREE slot ends the search.
			if (myStates[i] == USED && myKeys[i].equals(key)) {
				return i;
			}
		}
	}

	/** Returns the value for the key, or null (also for a null key). */
	public V get(String key) {
		// A null key is answered before hashing, which would call hashCode on it.
		int i = key == null ? -1 : indexOf(key);
		return i < 0 ? null : uncheckedValue(myValues[i]);
	}

	/** Returns true when the key is present. */
	public boolean containsKey(String key) {
		return key != null && indexOf(key) >= 0;
	}

	/** Stores the value under the key and returns the value it replaced, or null. */
	public V put(String key, V value) {
		int i = indexOf(key);
		if (i >= 0) {
			return replace(i, value);
		}
		// The slot is taken after makeRoom, which may grow the arrays and change the mask.
		makeRoom();
		myKeys[claim(slot(key), value)] = key;
		return null;
	}

	/** Removes the key and returns its value, or null when it was absent (or the key null). */
	public V remove(String key) {
		int i = key == null ? -1 : indexOf(key);
		return i < 0 ? null : removeAt(i);
	}

	@Override
	V removeAt(int i) {
		// Drops the key reference so a removed String is not held by the array.
		myKeys[i] = null;
		return super.removeAt(i);
	}

	@Override
	public void clear() {
		super.clear();
		// Nulls the keys so cleared Strings are not kept reachable.
		Arrays.fill(myKeys, null);
	}

	/** Returns a live view of the keys. */
	public KeySet keySet() {
		return new KeySet();
	}

	/** Live view of the keys of the map. */
	public final class KeySet extends AbstractSet<String> {
		public KeyIterator iterator() {
			return new KeyIterator();
		}

		public int size() {
			return String2ObjectOpenAddressingHashMap.this.size();
		}

		public boolean contains(Object key) {
			return key instanceof String && containsKey((String) key);
		}
	}

	/** Iterator over the keys; remove removes the entry. */
	public final class KeyIterator extends SlotIterator implements Iterator<String> {
		public String next() {
			return myKeys[nextSlot()];
		}
	}
}
