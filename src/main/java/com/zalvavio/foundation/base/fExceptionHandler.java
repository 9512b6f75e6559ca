package com.zalvavio.foundation.base;

/**
 * Receives the exception that ended an operation, for example the cause of a closed session.
 */
public interface fExceptionHandler {

	/** Hands over the exception that occurred. */
	void setException(Throwable t);
}
