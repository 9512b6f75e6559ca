package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.client.nConnectionQueueListener;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;

/**
 * The traffic figures of a session's connection and its outgoing queue listener.
 */
public interface nConnectionStatisticsManager
{
	/** @return bytes written on the connection */
	long getOutputByteCount() throws nSessionNotConnectedException;

	/** @return bytes read on the connection */
	long getInputByteCount() throws nSessionNotConnectedException;

	/** @return events waiting in the outgoing queue */
	long getQueueSize() throws nSessionNotConnectedException;

	/** @return events written on the connection */
	long getEventTxCount() throws nSessionNotConnectedException;

	/** @return events read on the connection */
	long getEventRxCount() throws nSessionNotConnectedException;

	/** @return the last measured round trip time in milliseconds */
	int getCurrentResponseTime() throws nSessionNotConnectedException;

	/** Registers the listener of the outgoing queue; only one may be registered. */
	void addInternalConnectionQueueConnectionListener(nConnectionQueueListener listener) throws nIllegalArgumentException;

	/** Removes the listener of the outgoing queue. */
	void removeInternalConnectionQueueListener(nConnectionQueueListener listener) throws nIllegalArgumentException;
}
