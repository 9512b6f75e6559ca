package com.zalvavio.foundation.collections.multiq;

import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.foundation.collections.fPopStrategy;
import com.zalvavio.foundation.collections.fPutStrategy;
import com.zalvavio.foundation.collections.fQueue;

/**
 * A queue made of several inner queues; subclasses choose, through the put and pop strategies,
 * which inner queue an item goes to and which one is served next. Operations lock the multi-queue.
 */
public abstract class fAbstractMultiQueue<T> implements fQueue<T> {

	/** The inner queues, read by the strategies. */
	protected final fQueue<T>[] myQueues;
	private final fPutStrategy<T> myPutStrategy;
	private final fPopStrategy<T> myPopStrategy;
	private int mySize;

	/**
	 * Creates the inner queues.
	 * @param queues number of inner queues
	 * @param capacity initial room of each inner queue
	 */
	@SuppressWarnings("unchecked")
	protected fAbstractMultiQueue(int queues, int capacity) {
		myQueues = new fQueue[queues];
		for (int i = 0; i < queues; i++) {
			myQueues[i] = new Queue<T>(capacity);
		}
		// Strategies are made after the inner queues exist so they can read them. This runs in the
		// base constructor, before any subclass field is set.
		myPutStrategy = initPutStrategy();
		myPopStrategy = initPopStrategy();
	}

	/** Returns the strategy that picks the inner queue to pop from. */
	protected abstract fPopStrategy<T> initPopStrategy();

	/** Returns the strategy that picks the inner queue to put into. */
	protected abstract fPutStrategy<T> initPutStrategy();

	/** Returns the number of inner queues. */
	public int innerQueueCount() {
		return myQueues.length;
	}

	public synchronized void put(T value) {
		myPutStrategy.put(value);
		mySize++;
	}

	public synchronized T pop() {
		// A null result means nothing was served, so the count drops only for a real item.
		T value = myPopStrategy.pop();
		if (value != null) {
			mySize--;
		}
		return value;
	}

	public synchronized T top() {
		// Looks without removing, so the count stays as is.
		return myPopStrategy.top();
	}

	public synchronized int size() {
		return mySize;
	}
}
