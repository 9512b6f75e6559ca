/*
 * Presents several underlying JMS connections as one Connection. createSession opens a session on
 * every active connection and passes them all to SessionImpl. Each underlying connection gets an
 * InternalConnectionExceptionListener that reads the error code and moves the connection out of
 * activeConnections or back into it, telling registered ConnectionListener objects as it does.
 * allConnections keeps every connection ever added, suspended ones included, and is the list that
 * close and setClientID act on. The activeConnections monitor guards both lists, the listener set
 * and the round-robin sessionIndex handed out by getNextSessionIndex.
 */
package com.zalvavio.nirvana.nJMS.roundRobin;

import com.zalvavio.nirvana.client.nBaseClientException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * This class encapsulates the Connection functionality.
 */
@Deprecated
public class ConnectionImpl implements Connection {

	final ConnectionFactoryImpl connectionFactory;
	final String user;
	final String password;
	/**
	 * Application listener, called only when the last active connection is suspended, not for each
	 * internal failure.
	 */
	private ExceptionListener exceptionListener;
	//synchronization on activeConnections is required any time allConnections are used simultaneously (Round Robin realm).
	//synchronization on allConnections is required before allConnections is used alone (Union realm).
	final ArrayList<Connection> activeConnections;
	/**
	 * Only grows: suspended connections stay here so a later reconnect can be recognised and they
	 * can still be closed.
	 */
	final ArrayList<Connection> allConnections;
	
	/** Used in round robin sessions mode */
	private int sessionIndex = 0;
	/**
	 * Checked only by createSession.
	 */
	boolean closed = false;
	/**
	 * Notified on suspend and activate, and asked for a fresh session when a new connection joins;
	 * as a HashSet it ignores a duplicate registration.
	 */
	final Set<ConnectionListener> conListeners;

	/**
	 * The caller's list is kept by reference as activeConnections while allConnections starts as a
	 * copy, so a suspend later removes only from the former. Registering the internal listener on
	 * a connection can throw, which makes the constructor fail with that JMSException.
	 */
	ConnectionImpl(final ArrayList<Connection> activeConnections, final ConnectionFactoryImpl connectionFactory, final String user, final String password) throws JMSException {
		if (Constants.canTrace()) {
			Constants.trace("[RR] " + getClass().getSimpleName() + ".Constructor()");
		}
		this.activeConnections = activeConnections;
		this.allConnections = new ArrayList<>(activeConnections);
		this.connectionFactory = connectionFactory;
		this.user = user;
		this.password = password;
		this.conListeners = new HashSet<>();		

		for (Connection connection : this.activeConnections) {
			new InternalConnectionExceptionListener(connection);
		}
	}

	public Session createSession(final boolean transacted, final int acknowledgeMode) throws JMSException {
		if (Constants.canTrace()) {
			Constants.trace("[RR] Calling " + this.getClass().getSimpleName() + ".createSession()");
		}

		if (this.closed) {
			throw new javax.jms.IllegalStateException("Connection closed");
		}

		SessionImpl sessionImpl;
		// Holding the lock keeps suspend or activate from changing the list mid-loop, so every
		// session maps to a connection that was active at that moment.
		synchronized(activeConnections) {
			if(activeConnections.isEmpty()) {
				throw new javax.jms.IllegalStateException("Not connected - cannot create a new session");
			}

			// LinkedHashMap keeps the sessions in the same order as activeConnections.
			LinkedHashMap<Connection,Session> sessions = new LinkedHashMap<>();
			for(Connection connection : activeConnections) {
				sessions.put(connection,connection.createSession(transacted, acknowledgeMode));
			}

			sessionImpl = new SessionImpl(sessions, this);
		}
		
		return sessionImpl;
	}

	public ConnectionConsumer createConnectionConsumer(final Destination destination, final String messageSelector, final ServerSessionPool sessionPool, final int maxMessages) throws JMSException {
		if (Constants.canTrace()) {
			Constants.trace("[RR] Calling " + this.getClass().getSimpleName() + ".createConnectionConsumer()");
		}
		
		throw new JMSException(Constants.NOT_SUPPORTED);
	}

	public ConnectionConsumer createDurableConnectionConsumer(final Topic topic, final String subscriptionName, final String messageSelector, final ServerSessionPool sessionPool, final int maxMessages) throws JMSException {
		if (Constants.canTrace()) {
			Constants.trace("[RR] Calling " + this.getClass().getSimpleName() + ".createDurableConnectionConsumer()");
		}
		
		throw new JMSException(Constants.NOT_SUPPORTED);
	}

	public String getClientID() throws JMSException {
		if (Constants.canTrace()) {
			Constants.trace("[RR] Calling " + this.getClass().getSimpleName() + ".getClientID()");
		}
		// Returns an empty string when every connection is suspended.
		return activeConnections.isEmpty() ? "" : activeConnections.get(0).getClientID();
	}

	public void setClientID(final String clientID) throws JMSException {
		if (Constants.canTrace()) {
			Constants.trace("[RR] Calling " + this.getClass().getSimpleName() + ".setClientID()");
		}
		//apply clientID setting for all connections
		synchronized(allConnections) {
			// Includes suspended connections, so they carry the same id if they come back.
			for(Connection connection : allConnections) {
				connection.setClientID(clientID);
			}
		}
	}

	public ConnectionMetaData getMetaData() throws JMSException {
		if (Constants.canTrace()) {
			Constants.trace("[RR] Calling " + this.getClass().getSimpleName() + ".getMetaData()");
		}
		return ConnectionMetaDataImpl.getInstance();
	}

	public ExceptionListener getExceptionListener() throws JMSException {
		if (Constants.canTrace()) {
			Constants.trace("[RR] Calling " + this.getClass().getSimpleName() + ".getExceptionListener()");
		}
		return exceptionListener;
	}

	public void setExceptionListener(final ExceptionListener exceptionListener) throws JMSException {
		if (Constants.canTrace()) {
			Constants.trace("[RR] Calling " + this.getClass().getSimpleName() + ".setExceptionListener()");
		}
		this.exceptionListener = exceptionListener;
	}

	public void start() throws JMSException {
		if (Constants.canTrace()) {
			Constants.trace("[RR] Calling " + this.getClass().getSimpleName() + ".start()");
		}
		// Only active connections are started; suspended ones are left as they are.
		synchronized(activeConnections) {
			for(Connection connection : activeConnections) {
				connection.start();
			}
		}
	}

	public void stop() throws JMSException {
		if (Constants.canTrace()) {
			Constants.trace("[RR] Calling " + this.getClass().getSimpleName() + ".stop()");
		}
		synchronized(activeConnections) {
			for(Connection connection : activeConnections) {
				connection.stop();
			}
		}
	}

	public void close() throws JMSException {
		if (Constants.canTrace()) {
			Constants.trace("[RR] Calling " + this.getClass().getSimpleName() + ".close()");
		}
		// Set before the closes so a concurrent createSession is refused from here on.
		this.closed = true;
		for(Connection con : allConnections) {
			// Each close failure is swallowed so the remaining connections still get their close
			// call.
			try {
				con.close();
			} catch(JMSException e) {
				//Ignore exception. Will still close all open resources.
			}
		}
	}

	/**
	 * Suspend an internal connection when it fails.
	 */
	private void suspendInternalConnection(final Connection internalConnection, final JMSException e) {
		if (Constants.canTrace()) {
			Constants.trace("[RR] Suspending internal connection from connection url: " + connectionFactory.getUrl());
		}
		// The same lock as createSession and getNextSessionIndex, so none of them sees a
		// half-updated list or index.
		synchronized(activeConnections) {
			activeConnections.remove(internalConnection);

			// The try encloses the whole loop, so an exception from one listener is traced and the
			// listeners after it are not called.
			try {
				for(ConnectionListener connectionListener : conListeners) {
					connectionListener.connectionSuspended(internalConnection);
				}
			}
			catch (Exception e1) {
				if (Constants.canTrace()) {
					Constants.trace("[RR] exception while calling: connectionSuspended(internalConnection:" + e1.getMessage());
					Constants.trace(e1);
				}
			}

			// The application hears of the failure only once nothing is left to use.
			if(activeConnections.isEmpty() && exceptionListener != null) {
				Constants.trace("[RR] notifying exception listener:" + e.getMessage());
				exceptionListener.onException(e);
			}
			
			// Pulls the index back into range, e.g. with three active connections and index 2,
			// losing one leaves size 2 and 2 % 2 = 0.
			if(activeConnections.size() == 0) {
				sessionIndex = 0;
			} else {
				sessionIndex %= activeConnections.size();
			}
		}
	}

	/**
	 * Activate an internal connection when it recovers.
	 */
	void activateInternalConnection(final Connection internalConnection, final JMSException e) {
		if (Constants.canTrace()) {
			Constants.trace("[RR] Activating internal connection from connection url: " + connectionFactory.getUrl());
		}
		synchronized(activeConnections) {
			// A known connection is a reconnect and only re-enters the active list; an unknown one
			// is new and also needs a listener and sessions.
			if(allConnections.contains(internalConnection)) {
				//reconnected - add to active connections list only
				activeConnections.add(internalConnection);
				
				for(ConnectionListener connectionListener :conListeners) {
					connectionListener.connectionActivated(internalConnection);
				}
			} else {
				//new connection - add to all connections and active connections list
				allConnections.add(internalConnection);
				activeConnections.add(internalConnection);
				
				// A failure to register is only traced; the connection is still counted as active.
				try {
					new InternalConnectionExceptionListener(internalConnection);
				}
				catch (JMSException e1) {
					Constants.trace("[RR] Unable to register exception listener on a newly established connection.");
					Constants.trace(e1);
				}
				
				for(ConnectionListener connectionListener : conListeners) {
					try {
						// Each listener gets a session built with its own transacted and
						// acknowledge settings, so existing logical sessions extend onto the new
						// connection.
						connectionListener.addNewSession(internalConnection,internalConnection.createSession(connectionListener.getTransacted(), connectionListener.getAcknowledgeMode()));
					}
					catch (JMSException e1) {
						if (Constants.canTrace()) {
							Constants.trace("[RR] Unable to create a session on a newly established connection.");
							Constants.trace(e1);
						}
					}
				}
			}
		}
	}

	/**
	 * Registers itself on the given connection in its constructor, so creating one is enough to
	 * wire a connection to suspend and activate handling.
	 */
	class InternalConnectionExceptionListener implements ExceptionListener {
		private final Connection internalConnection;

		InternalConnectionExceptionListener(final Connection internalConnection) throws JMSException {
			this.internalConnection = internalConnection;
			internalConnection.setExceptionListener(this);
		}

		public void onException(JMSException e) {
			if (Constants.canTrace()) {
				Constants.trace("[RR] Connection internal exception listener exception with error code:" + e.getErrorCode());
				Constants.trace(e);
			}

			// reconnected reactivates, disconnected suspends, tryAgain is ignored, and any other
			// code is only traced.
			if (e.getErrorCode().equals(nBaseClientException.reconnected)) {
				activateInternalConnection(this.internalConnection, e);
			} else if (e.getErrorCode().equals(nBaseClientException.disconnected)) {
				suspendInternalConnection(this.internalConnection, e);
			} else if (!e.getErrorCode().equals(nBaseClientException.tryAgain) && Constants.canTrace()) {
				Constants.trace("[RR] Connection internal exception listener got exception:" + e.getMessage());
				Constants.trace(e);
			}
		}
	}

	void addConnectionListener(ConnectionListener connectionListener) {
		synchronized(activeConnections) {
			// Uses the activeConnections lock because suspend and activate iterate this set while
			// holding it.
			conListeners.add(connectionListener);
		}
	}
	
	void removeConnectionListener(ConnectionListener connectionListener) {
		synchronized(activeConnections) {
			conListeners.remove(connectionListener);
		}
	}

	/**
	 * Returns the current index and then advances it modulo the active count; with three
	 * connections, successive calls give 0, 1, 2, 0. Throws while no connection is active.
	 */
	int getNextSessionIndex() throws JMSException {
		synchronized(activeConnections) {
			if(activeConnections.size() == 0) {
				throw new JMSException("Session is not currently connected to any realms.");
			}
			
			int currentIndex = sessionIndex;
			sessionIndex = (sessionIndex + 1) % activeConnections.size();
			return currentIndex;
		}
	}
}
