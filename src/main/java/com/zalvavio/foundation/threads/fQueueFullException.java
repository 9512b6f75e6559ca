package com.zalvavio.foundation.threads;

/**
 * Raised when an item is offered to a queue that has reached its limit.
 */
public class fQueueFullException extends Exception {

	/** Creates the exception with a message. */
	public fQueueFullException(String message) {
		// A checked exception, so every caller offering to a bounded queue must handle the full
		// case.
		super(message);
	}
}
