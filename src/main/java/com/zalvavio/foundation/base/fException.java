package com.zalvavio.foundation.base;

/**
 * General checked exception raised by the foundation layer.
 */
public class fException extends Exception {

	/** Creates the exception with a message. */
	public fException(String message) {
		super(message);
	}

	/** Creates the exception with a message and its cause. */
	public fException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Wraps a cause; the message is the cause's text. */
	public fException(Throwable cause) {
		// The message is the cause's toString, so it is null when the cause is null.
		super(cause);
	}
}
