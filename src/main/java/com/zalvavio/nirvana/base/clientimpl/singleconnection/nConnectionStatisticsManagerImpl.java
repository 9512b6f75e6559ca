/*
 * Every statistic and listener call is forwarded unchanged to the one connection manager given at
 * construction. The values returned and any not-connected failures are therefore whatever that
 * manager reports. Nothing is held here beyond that reference, and nothing is cached between
 * calls.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection;

import com.zalvavio.nirvana.base.clientimpl.nConnectionStatisticsManager;
import com.zalvavio.nirvana.client.nConnectionQueueListener;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;

/**
 * The statistics of the single connection, read from its connection manager.
 */
class nConnectionStatisticsManagerImpl implements nConnectionStatisticsManager
{
	/**
	 * The connection consulted on every call; it is fixed for the life of this object.
	 */
	private final ClientConnectionManagerImpl myConnectionManager;

	nConnectionStatisticsManagerImpl(ClientConnectionManagerImpl connectionManager)
	{
		myConnectionManager = connectionManager;
	}

	@Override
	public long getOutputByteCount() throws nSessionNotConnectedException
	{
		// Each getter queries the manager anew on every call rather than returning a stored
		// snapshot.
		return myConnectionManager.getOutputByteCount();
	}

	@Override
	public long getInputByteCount() throws nSessionNotConnectedException
	{
		return myConnectionManager.getInputByteCount();
	}

	@Override
	public long getQueueSize() throws nSessionNotConnectedException
	{
		return myConnectionManager.getQueueSize();
	}

	@Override
	public long getEventTxCount() throws nSessionNotConnectedException
	{
		return myConnectionManager.getEventTxCount();
	}

	@Override
	public long getEventRxCount() throws nSessionNotConnectedException
	{
		return myConnectionManager.getEventRxCount();
	}

	@Override
	public int getCurrentResponseTime() throws nSessionNotConnectedException
	{
		return myConnectionManager.getCurrentResponseTime();
	}

	@Override
	public void addInternalConnectionQueueConnectionListener(nConnectionQueueListener listener) throws nIllegalArgumentException
	{
		// Listener registration and removal are forwarded too, so any validation and any
		// nIllegalArgumentException come from the connection manager.
		myConnectionManager.addInternalConnectionQueueConnectionListener(listener);
	}

	@Override
	public void removeInternalConnectionQueueListener(nConnectionQueueListener listener) throws nIllegalArgumentException
	{
		myConnectionManager.removeInternalConnectionQueueListener(listener);
	}
}
