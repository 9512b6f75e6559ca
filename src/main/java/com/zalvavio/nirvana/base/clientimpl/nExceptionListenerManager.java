package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.client.nAsyncExceptionListener;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nIllegalArgumentException;

/**
 * Keeps a session's asynchronous exception listeners and hands them the errors that happen
 * outside any call of the application.
 */
public interface nExceptionListenerManager
{
	/** Passes an exception to every registered listener, on another thread. */
	void processException(nBaseClientException e);

	/** Registers a listener; null or an already registered listener is refused. */
	void add(nAsyncExceptionListener listener) throws nIllegalArgumentException;

	/** Removes a listener; null or an unknown listener is refused. */
	void remove(nAsyncExceptionListener listener) throws nIllegalArgumentException;
}
