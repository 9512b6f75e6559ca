package com.zalvavio.foundation.base;

/**
 * Keeps the exception that ended an operation, for example the cause of a closed session, so
 * that it can be reported later.
 */
public interface fExceptionHandler {

	/** Hands over the exception that occurred. */
	void setException(Throwable t);

	/** Returns the exception handed over last, or null. */
	Throwable getException();
}
