/*
 * Presents several underlying queue connections as one QueueConnection. createSession opens one
 * queue session on each active connection and wraps them in a QueueSessionImpl.
 * activateInternalConnection either brings a known connection back into activeConnections or
 * adopts a new one, and it informs every registered ConnectionListener. Both methods hold the
 * activeConnections lock, so session creation and activation do not interleave.
 */
package com.zalvavio.nirvana.nJMS.roundRobin;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;

/** Round robin wrapper around a set of queue connections */
class QueueConnectionImpl extends ConnectionImpl implements QueueConnection
{
	QueueConnectionImpl(ArrayList<Connection> conlist, ConnectionFactoryImpl cf, String username, String password)
			throws JMSException
	{
		super(conlist, cf, username, password);
	}

	public QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException
	{
		return (QueueSession) createSession(transacted, acknowledgeMode);
	}

	public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException
	{
		if (Constants.canTrace())
			Constants.trace("[RR] Calling " + getClass().getSimpleName() + ".createSession()");
		// The closed check comes before the lock, so a closed wrapper fails without waiting on
		// activation.
		if (closed)
			throw new javax.jms.IllegalStateException("Connection closed");
		synchronized (activeConnections)
		{
			// When every member connection is offline, the caller gets an IllegalStateException
			// instead of an empty session.
			if (activeConnections.isEmpty())
				throw new javax.jms.IllegalStateException("Not connected - cannot create a new session");

			// The LinkedHashMap keeps the order of activeConnections, which becomes the member
			// order of the wrapped session.
			LinkedHashMap<Connection, Session> sMap = new LinkedHashMap<Connection, Session>();
			for (Connection c : activeConnections)
			{
				sMap.put(c, ((QueueConnection) c).createQueueSession(transacted, acknowledgeMode));
			}
			final QueueSessionImpl si = new QueueSessionImpl(sMap, this);
			return si;
		}
	}

	public ConnectionConsumer createConnectionConsumer(Queue destination, String messageSelector,
			ServerSessionPool sessionPool, int maxMessages) throws JMSException
	{
		if (Constants.canTrace())
			Constants.trace("[RR] Calling " + getClass().getSimpleName() + ".createConnectionConsumer()");
		// Connection consumers are rejected in every call.
		throw new JMSException("Not Supported in Round Robin mode.");
	}

	@Override
	void activateInternalConnection(Connection con, JMSException e)
	{
		if (Constants.canTrace())
			Constants.trace("[RR] Activating internal connection from connection url: "
					+ connectionFactory.getUrl());
		synchronized (activeConnections)
		{
			// A known connection is only re-added and reported through connectionActivated. A new
			// connection is also recorded in allConnections, gets an exception listener, and gets
			// a fresh session for each listener.
			if (allConnections.contains(con))
			{
				// This is used when reconnecting a previously closed connection
				activeConnections.add(con);

				for (ConnectionListener listener : conListeners)
					listener.connectionActivated(con);
			}
			else
			{
				allConnections.add(con);
				activeConnections.add(con);

				try
				{
					// The listener object is not kept, and a failure is only traced, so activation
					// continues.
					new InternalConnectionExceptionListener(con);
				}
				catch (JMSException ex)
				{
					Constants.trace("[RR] Unable to register exception listener on a newly established connection.");
					Constants.trace(ex);
				}

				for (ConnectionListener listener : conListeners)
				{
					try
					{
						// Each listener's session uses that listener's own transacted and
						// acknowledge settings. If creation fails, the failure is traced only when
						// tracing is on, and that listener has no session on this connection.
						listener.addNewSession(
								con,
								((QueueConnection) con).createQueueSession(listener.getTransacted(),
										listener.getAcknowledgeMode()));
					}
					catch (JMSException ex)
					{
						if (Constants.canTrace())
						{
							Constants
									.trace("[RR] Unable to create a session on a newly established connection.");
							Constants.trace(ex);
						}
					}
				}
			}
		}
	}
}
