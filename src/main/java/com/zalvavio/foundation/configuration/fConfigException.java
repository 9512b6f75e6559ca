package com.zalvavio.foundation.configuration;

/**
 * Raised when a configuration value or group cannot be read or applied.
 */
public class fConfigException extends Exception {

	/** Creates the exception with a message. */
	public fConfigException(String message) {
		super(message);
	}

	/** Creates the exception with a message and its cause. */
	public fConfigException(String message, Throwable cause) {
		// Keeps the cause so the underlying failure stays in the stack trace.
		super(message, cause);
	}
}
