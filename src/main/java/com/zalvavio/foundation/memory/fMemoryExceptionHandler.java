package com.zalvavio.foundation.memory;

/**
 * Told when an allocation made for it failed with an OutOfMemoryError (before it is retried).
 */
public interface fMemoryExceptionHandler {

	/** Receives the error. */
	void handleMemoryException(OutOfMemoryError error);
}
