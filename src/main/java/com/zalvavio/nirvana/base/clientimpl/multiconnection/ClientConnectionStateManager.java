/*
 * Tracks whether a set of inner connection managers, taken together, counts as connected. Each
 * inner manager gets its own proxy reconnect handler that adds it to or removes it from a shared
 * disconnected list, and initialise fails only if every inner manager fails. A scheduled task
 * retries initialising listed managers and flips the overall connected flag, calling the
 * registered handlers with disconnected when all inner managers are listed and reconnected once
 * any one leaves the list. The disconnected list doubles as the lock for all of these changes, and
 * close stops the task from rescheduling.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.EventHandlerInitialiser;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nReconnectHandler;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class ClientConnectionStateManager
{
	private final nSession rootSession;
	private final List<ClientConnectionManager> clientConnectionManagers;
	/**
	 * Shared by initialise, the proxies and the scheduled task, and used as their common monitor;
	 * a manager is added on a failed initialise or a proxy disconnect and removed on a successful
	 * retry or a proxy reconnect.
	 */
	private final ArrayList<ClientConnectionManager> currentlyDisconnectedConnectionManagers;
	private final List<nReconnectHandler> reconnectHandlers;
	private final nStoreManagerImpl myStoreManager;
	private final NodeReconnectionHelper reconnectionHelper;
	/**
	 * Overall state seen by callers; it stays false until initialise gets at least one inner
	 * manager up, and afterwards only the scheduled task changes it.
	 */
	private final AtomicBoolean isConnected;
	/**
	 * Set by close and read by the task's reSchedule, which returns -1 instead of 1000 once it is
	 * true.
	 */
	private boolean isClosed = false;
	/**
	 * These three settings are kept so the scheduled task can retry initialise with the same
	 * arguments the caller first gave.
	 */
	private EventHandlerInitialiser eventHandlerInitialser;
	private boolean disconnectOnClusterFailure;
	private boolean sessionThreadsDaemon;

	ClientConnectionStateManager(nSession theRootSession,
			List<ClientConnectionManager> theClientConnectionManagers,
			nStoreManagerImpl myStoreManager)
	{
		new ValidateConnectionState();

		this.rootSession = theRootSession;
		this.clientConnectionManagers = theClientConnectionManagers;
		this.isConnected = new AtomicBoolean(false);

		for (ClientConnectionManager currClientConnMng: this.clientConnectionManagers)
		{
			// One proxy per inner manager, so each disconnect or reconnect callback is tied to the
			// manager that raised it.
			currClientConnMng.addReconnectHandler(new ReconnectHandlerProxy(currClientConnMng));
		}

		this.currentlyDisconnectedConnectionManagers = new ArrayList<>();
		this.reconnectHandlers = new ArrayList<>();
		this.myStoreManager = myStoreManager;
		this.reconnectionHelper = new NodeReconnectionHelper(this.clientConnectionManagers, this.myStoreManager);
	}

	void close() {
		this.isClosed = true;

		// Dropping the outer handlers before closing the inner managers leaves the scheduled task
		// nobody to notify if it runs again.
		this.reconnectHandlers.clear();
		for (ClientConnectionManager curClientConnMng: this.clientConnectionManagers)
		{
			curClientConnMng.close();
		}

		HSLogger.println(fLogLevel.DEBUG, "Horizontal scalability session has been closed: " + getInnerSessionsInfo());
	}

	void addReconnectHandler(nReconnectHandler handler)
	{
		if (handler != null)
		{
			// Adds and removes are guarded by the list itself, separate from the disconnected-list
			// lock.
			synchronized (this.reconnectHandlers)
			{
				this.reconnectHandlers.add(handler);
			}
		}
	}

	void removeReconnectHandler(nReconnectHandler handler)
	{
		if (handler != null)
		{
			synchronized (this.reconnectHandlers)
			{
				this.reconnectHandlers.remove(handler);
			}
		}
	}

	void initialise(EventHandlerInitialiser eventHandlerInitialiserTmp,
			boolean disconnectOnClusterFailureTmp,
			boolean sessionThreadsDaemonTmp) throws nSecurityException,
			nSessionNotConnectedException, nRealmUnreachableException
	{
		this.eventHandlerInitialser = eventHandlerInitialiserTmp;
		this.disconnectOnClusterFailure = disconnectOnClusterFailureTmp;
		this.sessionThreadsDaemon = sessionThreadsDaemonTmp;

		// Holding this lock through the loop keeps proxy callbacks and the scheduled task from
		// changing the list while initialise is still filling it.
		synchronized (this.currentlyDisconnectedConnectionManagers)
		{
			for (ClientConnectionManager currClientConnMng : this.clientConnectionManagers)
			{
				try{
						currClientConnMng.initialise(null, eventHandlerInitialiserTmp,
								disconnectOnClusterFailureTmp, sessionThreadsDaemonTmp);
				} catch (nSecurityException | nRealmUnreachableException | nSessionNotConnectedException ex)
				{
					// A failing manager is recorded rather than aborting the loop; with three
					// managers where one fails, the list holds one entry and initialise still
					// succeeds.
					this.currentlyDisconnectedConnectionManagers.add(currClientConnMng);

					//if all inner connection managers are disconnected then rethrow one of the exceptions
					if (this.currentlyDisconnectedConnectionManagers.size() == this.clientConnectionManagers.size())
					{
						// With three managers all failing, the third failure makes the size 3
						// equal the total 3, so the list is emptied and that last exception
						// propagates, leaving isConnected false and no task scheduled.
						this.currentlyDisconnectedConnectionManagers.clear();
						throw ex;
					}
				}
			}
		}
		isConnected.getAndSet(true);
		HSLogger.println(fLogLevel.DEBUG, "Horizontal scalability session has been established: " + getInnerSessionsInfo());
		fThreadScheduler.getInstance().addTask(new ValidateConnectionState(), 1000L);
	}

	public boolean isConnected()
	{
		return isConnected.get();
	}

	class ValidateConnectionState extends fScheduledTask
	{
		@Override
		public long reSchedule() {
			if (isClosed)
			{
				return -1;
			}
			return 1000L;
		}

		@Override
		public void execute() {
			synchronized (ClientConnectionStateManager.this.currentlyDisconnectedConnectionManagers)
			{
				//First try to reinitialise any lost inner sessions
				if (currentlyDisconnectedConnectionManagers.size() > 0)
				{
					// Iterates over a copy because successful retries remove entries from the list
					// during the loop.
					for (ClientConnectionManager currConnMng: new ArrayList<>(currentlyDisconnectedConnectionManagers))
					{
						// A listed manager that still reports itself initialised is skipped here
						// and left for its proxy's reconnected callback to remove.
						if (!currConnMng.isInitialised())
						{
							try{
								currConnMng.initialise(null,
										eventHandlerInitialser, disconnectOnClusterFailure,
										sessionThreadsDaemon);
								HSLogger.println(fLogLevel.LOG, "Successfully initialised session " +
										"for horizontal scalability session : " + currConnMng.getSessionInfo());
								currentlyDisconnectedConnectionManagers.remove(currConnMng);

								//once the connection manager is connected then refresh it
								ClientConnectionStateManager.this.reconnectionHelper.refreshStoreManager(currConnMng);
							}catch (nSessionNotConnectedException | nRealmUnreachableException | nSecurityException ex)
							{
								// The manager stays listed, so the next run tries it again.
								HSLogger.println(fLogLevel.LOG, "Attempted to initialise session " +
										"for horizontal scalability session however failed with following exception", ex);
							}
						}
					}
				}

				//if connected and all inner connection managers are disconnected then trigger disconnected
				if (isConnected.get() && (currentlyDisconnectedConnectionManagers.size() == clientConnectionManagers.size()))
				{
					// The flag changes only on a transition, so handlers hear one disconnected per
					// outage; with two managers both listed and the flag true, this runs once and
					// later runs see the flag false.
					isConnected.getAndSet(false);
					HSLogger.println(fLogLevel.DEBUG, "Horizontal scalability session has been disconnected: " + getInnerSessionsInfo());

					// Handlers are called from a snapshot array, and they receive the root session
					// rather than any inner one.
					nReconnectHandler[] handlers = new nReconnectHandler[reconnectHandlers.size()];
					handlers = reconnectHandlers.toArray(handlers);
					for (nReconnectHandler handler : handlers)
					{
						handler.disconnected(rootSession);
					}
				}
				else if (!isConnected.get() && (currentlyDisconnectedConnectionManagers.size() != clientConnectionManagers.size()))
				{
					// One manager leaving the list is enough; with three managers, a drop from
					// three listed to two reports a reconnect.
					isConnected.getAndSet(true);
					HSLogger.println(fLogLevel.DEBUG, "Horizontal scalability session has reconnected: " + getInnerSessionsInfo());

					nReconnectHandler[] handlers = new nReconnectHandler[reconnectHandlers.size()];
					handlers = reconnectHandlers.toArray(handlers);
					for (nReconnectHandler handler : handlers)
					{
						handler.reconnected(rootSession);
					}
				}
			}
		}
	}

	class ReconnectHandlerProxy implements nReconnectHandler
	{
		private final ClientConnectionManager clientConnectionManager;

		ReconnectHandlerProxy(ClientConnectionManager ccm)
		{
            this.clientConnectionManager = ccm;
		}

		@Override
		public void disconnected(nSession session) {
			synchronized (currentlyDisconnectedConnectionManagers)
			{
				// The contains check keeps repeated disconnect callbacks from adding a manager
				// twice or running the cleanup twice.
				if (!currentlyDisconnectedConnectionManagers.contains(this.clientConnectionManager))
				{
					HSLogger.println(fLogLevel.DEBUG, "Inner HS session: " + this.clientConnectionManager.getSessionInfo() + " has disconnected");
					currentlyDisconnectedConnectionManagers.add(this.clientConnectionManager);
					reconnectionHelper.cleanUpOnDisconnect(this.clientConnectionManager);
				}
			}
		}

		@Override
		public void reconnected(nSession session) {
			synchronized (currentlyDisconnectedConnectionManagers)
			{
				// The store-manager refresh below runs outside the lock and happens even when the
				// manager was not listed.
				if (currentlyDisconnectedConnectionManagers.contains(this.clientConnectionManager))
				{
					HSLogger.println(fLogLevel.DEBUG, "Inner HS session: " + this.clientConnectionManager.getSessionInfo() + " has reconnected");
					currentlyDisconnectedConnectionManagers.remove(this.clientConnectionManager);
				}
			}

			//once the connection manager is connected then refresh it
			reconnectionHelper.refreshStoreManager(this.clientConnectionManager);
		}

		@Override
		public boolean tryAgain(nSession session) {
			// Always asks the inner manager to keep retrying, so no inner session gives up
			// reconnecting.
			return true;
		}
	}

	private String getInnerSessionsInfo()
	{
		return "SessionInfo: " + HSCommonHelper.createHSSessionInfo(this.clientConnectionManagers);
	}
}
