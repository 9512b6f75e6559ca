package com.zalvavio.foundation.collections;

/**
 * FIFO ring of items. It can grow (doubling when full) and shrink (halving, never below the
 * initial size, when it drops under a quarter full); when it may not grow, an item put into a full
 * ring is dropped. All methods lock the queue itself, the same monitor its callers wait on.
 */
public class fCircularQueue<T> implements fQueue<T> {

	private final int myInitialSize;
	private final boolean canShrink;
	private final boolean canGrow;
	private Object[] myItems;
	private int myHead;
	private int myCount;

	/** Creates a growable ring with the given initial size. */
	public fCircularQueue(int size) {
		this(size, false, true);
	}

	/**
	 * Creates a ring.
	 * @param size initial (and, unless it can grow, maximum) number of items
	 * @param shrink true to give memory back as the ring empties
	 * @param grow true to grow when full instead of dropping items
	 */
	public fCircularQueue(int size, boolean shrink, boolean grow) {
		// A size under 1 becomes 1, so the ring always has a slot and the modulo never divides by
		// zero.
		myInitialSize = Math.max(1, size);
		canShrink = shrink;
		canGrow = grow;
		myItems = new Object[myInitialSize];
	}

	/** Adds an item at the tail; a full ring that cannot grow drops it. */
	public synchronized void put(T value) {
		// When full, the ring either doubles or drops the value without notice.
		if (myCount == myItems.length) {
			if (!canGrow) {
				return;
			}
			resize(myItems.length * 2);
		}
		// The tail index wraps. Example: length 8, head 6 and count 3 store at slot 1.
		myItems[(myHead + myCount) % myItems.length] = value;
		myCount++;
	}

	/** Removes and returns the head item, or null when empty. */
	@SuppressWarnings("unchecked")
	public synchronized T pop() {
		if (myCount == 0) {
			return null;
		}
		T value = (T) myItems[myHead];
		// Cleared so the ring keeps no reference to an item already handed out.
		myItems[myHead] = null;
		myHead = (myHead + 1) % myItems.length;
		myCount--;
		// Halves only below a quarter full, so a ring near half full does not resize on every
		// call. Example: 64 slots with initial size 16 shrink to 32 when the count drops to 15.
		if (canShrink && myItems.length > myInitialSize && myCount < myItems.length / 4) {
			resize(Math.max(myInitialSize, myItems.length / 2));
		}
		return value;
	}

	/** Same as pop. */
	public T get() {
		return pop();
	}

	/** Returns the head item without removing it, or null when empty. */
	@SuppressWarnings("unchecked")
	public synchronized T top() {
		return myCount == 0 ? null : (T) myItems[myHead];
	}

	/** Returns the number of items held. */
	public synchronized int size() {
		return myCount;
	}

	/** Returns true when an equal item is queued. */
	public synchronized boolean contains(Object value) {
		for (int i = 0; i < myCount; i++) {
			Object item = myItems[(myHead + i) % myItems.length];
			// Identity is checked first, so a queued null matches a null argument.
			if (item == value || (item != null && item.equals(value))) {
				return true;
			}
		}
		return false;
	}

	/** Removes every item and returns to the initial size. */
	public synchronized void reset() {
		// A fresh array drops the old references and gives back any grown memory.
		myItems = new Object[myInitialSize];
		myHead = 0;
		myCount = 0;
	}

	/**
	 * Copies the items in queue order to the start of the new array and resets the head; the
	 * capacity must be at least the count.
	 */
	private void resize(int capacity) {
		Object[] items = new Object[capacity];
		for (int i = 0; i < myCount; i++) {
			items[i] = myItems[(myHead + i) % myItems.length];
		}
		myItems = items;
		myHead = 0;
	}
}
