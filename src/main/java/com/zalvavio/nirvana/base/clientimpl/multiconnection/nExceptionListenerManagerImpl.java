/*
 * Gathers the errors of the inner sessions and passes them to the listeners of the multi
 * connection session. The constructor registers one forwarding listener on each inner session's
 * manager. The forwarder drops nStoreDeletedException and hands every other error to
 * processException. processException copies the listener list under its lock and runs all
 * listeners in one task on the thread manager, or on the calling thread when the task is not
 * accepted.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.nExceptionListenerManager;
import com.zalvavio.nirvana.base.nThreadManager;
import com.zalvavio.nirvana.client.nAsyncExceptionListener;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nStoreDeletedException;

import java.util.ArrayList;
import java.util.List;

/**
 * The asynchronous exception listeners of a multi connection session. Errors of the inner
 * sessions are passed on to them, except store deletions, which the store manager reports itself
 * once every inner session has lost the store.
 */
class nExceptionListenerManagerImpl implements nExceptionListenerManager
{
	/**
	 * Guarded by its own monitor. add, remove and the copy taken in processException all lock it.
	 */
	private final List<nAsyncExceptionListener> myListeners = new ArrayList<nAsyncExceptionListener>();
	private final nThreadManager myThreadManager;

	nExceptionListenerManagerImpl(List<ClientConnectionManager> connections, nThreadManager threadManager)
	{
		myThreadManager = threadManager;
		// One forwarder instance is shared by every inner session, so an error reaches the
		// listeners once for each session that reports it.
		nAsyncExceptionListener forwarder = new nAsyncExceptionListener()
		{
			@Override
			public void handleException(nBaseClientException ex)
			{
				if (!(ex instanceof nStoreDeletedException))
				{
					processException(ex);
				}
			}
		};
		for (ClientConnectionManager connection : connections)
		{
			try
			{
				connection.getExceptionListenerManager().add(forwarder);
			}
			catch (nIllegalArgumentException e)
			{
				// A session whose manager refuses the forwarder is logged and skipped.
				// Construction carries on, but that session's errors are not forwarded.
				HSLogger.println(fLogLevel.WARN, "Could not listen for errors of " + connection.getSessionInfo(), e);
			}
		}
	}

	@Override
	public void processException(final nBaseClientException e)
	{
		final nAsyncExceptionListener[] listeners;
		synchronized (myListeners)
		{
			// Copied under the lock so that listeners added or removed while the task runs do not
			// change the loop, and the listeners run without holding the lock.
			listeners = myListeners.toArray(new nAsyncExceptionListener[0]);
		}
		// With no listeners registered, no task is created or queued.
		if (listeners.length == 0)
		{
			return;
		}
		fTask task = new fTask()
		{
			@Override
			public void execute()
			{
				for (nAsyncExceptionListener listener : listeners)
				{
					listener.handleException(e);
				}
			}

			@Override
			public boolean reQueue()
			{
				// The task runs once and is not put back on the queue.
				return false;
			}
		};
		if (!myThreadManager.addTask(task))
		{
			// The task was not accepted, so the listeners run synchronously on the caller's
			// thread.
			task.execute();
		}
	}

	@Override
	public void add(nAsyncExceptionListener listener) throws nIllegalArgumentException
	{
		if (listener == null)
		{
			throw new nIllegalArgumentException("Must supply a non null nAsyncExceptionListener");
		}
		synchronized (myListeners)
		{
			// Duplicates are detected through contains, which uses equals.
			if (myListeners.contains(listener))
			{
				throw new nIllegalArgumentException("Listener already registered");
			}
			myListeners.add(listener);
		}
	}

	@Override
	public void remove(nAsyncExceptionListener listener) throws nIllegalArgumentException
	{
		if (listener == null)
		{
			throw new nIllegalArgumentException("Must supply a non null nAsyncExceptionListener");
		}
		synchronized (myListeners)
		{
			// remove returns false for an unknown listener, and that case is reported as an
			// exception.
			if (!myListeners.remove(listener))
			{
				throw new nIllegalArgumentException("Listener not registered");
			}
		}
	}
}
