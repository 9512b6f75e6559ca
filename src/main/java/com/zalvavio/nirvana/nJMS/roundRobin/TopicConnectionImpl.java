/*
 * Presents several underlying topic connections as one TopicConnection. createSession opens one
 * underlying topic session on each active connection and wraps them in a TopicSessionImpl.
 * activateInternalConnection either re-adds a connection it already knows and tells listeners, or
 * records a new one, attaches an exception listener and opens a session on it for each connection
 * listener. Both methods hold the activeConnections lock, so activation cannot change the list
 * while sessions are being built. Connection consumers are not supported.
 */
package com.zalvavio.nirvana.nJMS.roundRobin;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * @deprecated Round-Robining within a JMS driver is no longer supported.
 */
@Deprecated
public class TopicConnectionImpl extends ConnectionImpl implements TopicConnection{

	TopicConnectionImpl(ArrayList<javax.jms.Connection> cons, ConnectionFactoryImpl factory, String user, String pass) throws JMSException {
		super(cons,factory,user,pass);
	}

	public TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException {
		if(Constants.canTrace()){Constants.trace("[RR] Calling "+getClass().getSimpleName()+".createTopicSession()");}
		return (TopicSession) createSession(transacted,acknowledgeMode);
	}

	public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
		if(Constants.canTrace()){Constants.trace("[RR] Calling "+getClass().getSimpleName()+".createSession()");}
		// The closed check comes first, so a closed wrapper fails before the connection list is
		// touched.
		if(closed)throw new javax.jms.IllegalStateException("Connection closed");
		TopicSession sess;
		LinkedHashMap<Connection, Session> lhm;
	
		synchronized(activeConnections){
			// With no active connection there is nothing to spread sessions over, so this fails
			// instead of returning an empty wrapper.
			if (activeConnections.isEmpty()) {
				throw new javax.jms.IllegalStateException("Not connected - cannot create a new session");
			}
			// one underlying topic session per active connection
			lhm = new LinkedHashMap<>();
			for (javax.jms.Connection  x: activeConnections) {
				sess = ((TopicConnection)x).createTopicSession(transacted, acknowledgeMode);
				lhm.put(x, sess);
			}
			// The LinkedHashMap keeps the order of activeConnections for the session wrapper.
			sess = new TopicSessionImpl(lhm, this);
		}
		return sess;
	}

	public ConnectionConsumer createConnectionConsumer(Topic arg0, String arg1,
			ServerSessionPool arg2, int arg3) throws JMSException {
		if(Constants.canTrace()){Constants.trace("[RR] Calling "+getClass().getSimpleName()+".createConnectionConsumer()");}
		// Always throws; the arguments are ignored.
		throw new JMSException("Not Supported in Round Robin mode.");
	}


	/**
	 * Reached from the factory's reconnect task with each connection that has just come online.
	 */
	void activateInternalConnection(Connection con, JMSException excep) {
		if(Constants.canTrace()){
			Constants.trace("[RR] Activating internal connection from connection url: "+connectionFactory.getUrl());
		}
		synchronized (activeConnections) {	
			// A connection already in allConnections is rejoining: it goes back into the active
			// set and listeners only get connectionActivated.
			if(allConnections.contains(con)) {
				activeConnections.add(con);
				for(ConnectionListener cl : conListeners){
					cl.connectionActivated(con);
				}
			}else {
				// A new connection is recorded in both lists, given an exception listener, and
				// then given one session per listener.
				allConnections.add(con);
				activeConnections.add(con);
	
				try {
					// The listener instance is not stored; a failure is only traced, and
					// activation continues.
					new InternalConnectionExceptionListener(con);
				} catch (JMSException e) {
					Constants.trace("[RR] Unable to register exception listener on a newly established connection.");
					Constants.trace(e);
				}
				
				for(ConnectionListener cl : conListeners){
					try {
						// Each listener gets a topic session on the new connection with its own
						// transacted flag and acknowledge mode; a failure for one listener is
						// traced and the others still run.
						cl.addNewSession(con,((TopicConnection)con).createTopicSession(cl.getTransacted(),cl.getAcknowledgeMode()));
					} catch (JMSException e) {
						if(Constants.canTrace()){
							Constants.trace("[RR] Unable to create a session on a newly established connection.");
							Constants.trace(e);
						}
					}
				}		
			}
		}		
	}
}
