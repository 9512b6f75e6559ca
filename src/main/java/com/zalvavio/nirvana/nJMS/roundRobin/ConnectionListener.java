package com.zalvavio.nirvana.nJMS.roundRobin;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;

/**
 * Used to manage creating new sessions on new connections when they are added.
 */
interface ConnectionListener {
	
	/**
	 * Called under the connection's activeConnections lock, so implementations should not block on
	 * it.
	 */
	void connectionSuspended(final Connection connection);

	void connectionActivated(final Connection connection);
	
	/**
	 * Gives a listener the session made for it on a connection newly added to the set.
	 */
	void addNewSession(final Connection connection, final Session session);
	
	boolean getTransacted() throws JMSException;
	
	int getAcknowledgeMode() throws JMSException;
}
