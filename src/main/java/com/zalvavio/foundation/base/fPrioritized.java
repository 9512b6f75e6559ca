package com.zalvavio.foundation.base;

/**
 * An item that carries a priority; the priority queues deliver higher priorities first.
 */
public interface fPrioritized {

	/** Returns the priority of this item. */
	int getPriority();
}
