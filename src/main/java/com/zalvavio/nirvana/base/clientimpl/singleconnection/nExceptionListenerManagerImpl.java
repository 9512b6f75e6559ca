/*
 * Keeps a list of asynchronous exception listeners and passes each reported client exception to
 * them on a pooled thread. add and remove change the list under the list's own monitor.
 * processException wraps the exception and that same list in a one-shot task and queues it. The
 * task locks the list while it notifies the listeners.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection;

import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.nirvana.base.clientimpl.nExceptionListenerManager;
import com.zalvavio.nirvana.base.nThreadManager;
import com.zalvavio.nirvana.client.nAsyncExceptionListener;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nIllegalArgumentException;

import java.util.ArrayList;
import java.util.List;

public class nExceptionListenerManagerImpl implements nExceptionListenerManager {

	private final nThreadManager myThreadManager;
	private final List<nAsyncExceptionListener> myExceptionListeners;
	
	protected nExceptionListenerManagerImpl(nThreadManager threadManager) {
		myThreadManager = threadManager;
		myExceptionListeners = new ArrayList<nAsyncExceptionListener>();
	}
	
	@Override
	public void processException(nBaseClientException e) {
		// The task holds the live list, not a copy, so a listener added after this call but before
		// the task runs is also notified.
		AsynchronousExceptionTask exceptionTask = new AsynchronousExceptionTask(myExceptionListeners, e);
		// With no thread manager, the common pool runs the task instead.
		if (myThreadManager == null) {
			fThreadPool.getCommonThreadPool().addTask(exceptionTask);
		} else {
			myThreadManager.addTask(exceptionTask);
		}
	}

	@Override
	public void add(nAsyncExceptionListener listener)
			throws nIllegalArgumentException {
		if (listener == null)
			throw (new nIllegalArgumentException("Must supply a non null nAsyncExceptionListener"));
		synchronized (myExceptionListeners) {
			// contains compares with equals, so a listener equal to one already held is also
			// refused.
			if (myExceptionListeners.contains(listener))
				throw (new nIllegalArgumentException(
						"Listener already registered"));

			myExceptionListeners.add(listener);
		}
	}


	@Override
	public void remove(nAsyncExceptionListener listener)
			throws nIllegalArgumentException {
		if (listener == null)
			throw (new nIllegalArgumentException("Must supply a non null nAsyncExceptionListener"));
		synchronized (myExceptionListeners) {
			// Removing a listener that was never added, or was already removed, is an error rather
			// than a no-op.
			if (!myExceptionListeners.contains(listener)) {
				throw (new nIllegalArgumentException("Listener not registered"));
			}
			myExceptionListeners.remove(listener);
		}
	}
	
	private class AsynchronousExceptionTask implements fTask {

		private final List<nAsyncExceptionListener> asyncExceptionListeners;
		private final nBaseClientException asynchronousException;

		/**
		 * Standard Constructor
		 * @param asyncExceptionListeners the listeners to notify
		 * @param asynchronousException the exception to process
		 */
		private AsynchronousExceptionTask(
				List<nAsyncExceptionListener> asyncExceptionListeners,
				nBaseClientException asynchronousException) {
			this.asyncExceptionListeners = asyncExceptionListeners;
			this.asynchronousException = asynchronousException;
		}

		/**
		 * This is the body of the task where every registered listener is
		 * handed the exception
		 */
		@Override
		public void execute() {
			// Locking the shared list here makes add and remove wait until every listener has been
			// called, so the list cannot change during delivery.
			synchronized (asyncExceptionListeners) {
				// The array is sized to the list, so toArray fills it in place. With no listeners
				// it is empty and nothing is called.
				nAsyncExceptionListener[] listeners = new nAsyncExceptionListener[asyncExceptionListeners.size()];
				listeners = asyncExceptionListeners.toArray(listeners);
				for (nAsyncExceptionListener listener : listeners)
				{
					listener.handleException(asynchronousException);
				}
			}
		}

		/**
		 * Called once the execute method has completed to decide if any
		 * further work is to be done. This task never needs to run again.
		 */
		@Override
		public boolean reQueue() {
			return false;
		}
	}

}
