package com.zalvavio.foundation.collections.fast;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Map from String keys to objects, held in open-addressed arrays with linear probing (no entry
 * objects). Removed slots are marked deleted (not shifted), which keeps iterators valid
 * while entries are removed through them or through the map. Not thread safe.
 */
public class String2ObjectOpenAddressingHashMap<V> {

	private static final byte FREE = 0, USED = 1, DELETED = 2;

	private String[] myKeys;
	private Object[] myValues;
	private byte[] myStates;
	private int mySize;
	private int myDeleted;

	/** Creates an empty map. */
	public String2ObjectOpenAddressingHashMap() {
		this(16);
	}

	/** Creates an empty map with room for the given number of entries. */
	public String2ObjectOpenAddressingHashMap(int expected) {
		allocate(expected);
	}

	private void allocate(int expected) {
		int capacity = 16;
		while (capacity < expected * 2) {
			capacity <<= 1;
		}
		myKeys = new String[capacity];
		myValues = new Object[capacity];
		myStates = new byte[capacity];
		myDeleted = 0;
	}

	private int slot(String key) {
		int h = key.hashCode() * 0x9E3779B9;
		return (h ^ (h >>> 16)) & (myKeys.length - 1);
	}

	private int indexOf(String key) {
		int mask = myKeys.length - 1;
		for (int i = slot(key); ; i = (i + 1) & mask) {
			if (myStates[i] == FREE) {
				return -1;
			}
			if (myStates[i] == USED && myKeys[i].equals(key)) {
				return i;
			}
		}
	}

	/** Returns the value for the key, or null (also for a null key). */
	@SuppressWarnings("unchecked")
	public V get(String key) {
		int i = key == null ? -1 : indexOf(key);
		return i < 0 ? null : (V) myValues[i];
	}

	/** Returns true when the key is present. */
	public boolean containsKey(String key) {
		return key != null && indexOf(key) >= 0;
	}

	/** Stores the value under the key and returns the value it replaced, or null. */
	@SuppressWarnings("unchecked")
	public V put(String key, V value) {
		int i = indexOf(key);
		if (i >= 0) {
			V old = (V) myValues[i];
			myValues[i] = value;
			return old;
		}
		if ((mySize + myDeleted + 1) * 4 > myKeys.length * 3) {
			rehash();
		}
		int mask = myKeys.length - 1;
		i = slot(key);
		while (myStates[i] == USED) {
			i = (i + 1) & mask;
		}
		if (myStates[i] == DELETED) {
			myDeleted--;
		}
		myKeys[i] = key;
		myValues[i] = value;
		myStates[i] = USED;
		mySize++;
		return null;
	}

	private void rehash() {
		String[] keys = myKeys;
		Object[] values = myValues;
		byte[] states = myStates;
		allocate(mySize + 1);
		mySize = 0;
		for (int i = 0; i < keys.length; i++) {
			if (states[i] == USED) {
				put(keys[i], uncheckedValue(values[i]));
			}
		}
	}

	@SuppressWarnings("unchecked")
	private V uncheckedValue(Object value) {
		return (V) value;
	}

	/** Removes the key and returns its value, or null when it was absent (or the key null). */
	public V remove(String key) {
		int i = key == null ? -1 : indexOf(key);
		return i < 0 ? null : removeAt(i);
	}

	private V removeAt(int i) {
		V old = uncheckedValue(myValues[i]);
		myValues[i] = null;
		myKeys[i] = null;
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
		Arrays.fill(myStates, FREE);
		Arrays.fill(myValues, null);
		Arrays.fill(myKeys, null);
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
			return mySize;
		}

		public boolean contains(Object key) {
			return key instanceof String && containsKey((String) key);
		}
	}

	private abstract class SlotIterator {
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
			if (myLast < 0 || myStates[myLast] != USED) {
				throw new IllegalStateException();
			}
			removeAt(myLast);
		}
	}

	/** Iterator over the keys; remove removes the entry. */
	public final class KeyIterator extends SlotIterator implements Iterator<String> {
		public String next() {
			return myKeys[nextSlot()];
		}
	}

	private final class ValueIterator extends SlotIterator implements Iterator<V> {
		public V next() {
			return uncheckedValue(myValues[nextSlot()]);
		}
	}
}
