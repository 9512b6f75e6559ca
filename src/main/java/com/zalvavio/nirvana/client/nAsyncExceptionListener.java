package com.zalvavio.nirvana.client;

/**
 * Told of errors that happen outside any call of the application, such as a deleted store or a
 * failed asynchronous operation.
 */
public interface nAsyncExceptionListener
{
	/**
	 * Called with the asynchronous error.
	 * @param ex the exception describing the error
	 */
	void handleException(nBaseClientException ex);
}
