/*
 * Statistics stub for a multi connection session. Every figure getter throws
 * nSessionNotConnectedException with one shared message, and adding or removing a queue listener
 * throws nIllegalArgumentException. It holds no state, so all instances behave alike and the order
 * of calls does not matter.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.clientimpl.nConnectionStatisticsManager;
import com.zalvavio.nirvana.client.nConnectionQueueListener;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;

/**
 * A multi connection session has no single connection whose figures it could report: every
 * figure is refused as for a session without a connection (the session shows -1), and a queue
 * listener is refused.
 */
class nConnectionStatisticsManagerImpl implements nConnectionStatisticsManager
{
	/**
	 * Shared by all six getters, so callers see the same message whichever figure they ask for.
	 */
	private static final String NOT_AVAILABLE = "Connection statistics are not available on a horizontal scalability session";

	@Override
	public long getOutputByteCount() throws nSessionNotConnectedException
	{
		// The getters throw instead of returning a number, so no caller is handed a byte or event
		// count that was never measured.
		throw new nSessionNotConnectedException(NOT_AVAILABLE);
	}

	@Override
	public long getInputByteCount() throws nSessionNotConnectedException
	{
		throw new nSessionNotConnectedException(NOT_AVAILABLE);
	}

	@Override
	public long getQueueSize() throws nSessionNotConnectedException
	{
		throw new nSessionNotConnectedException(NOT_AVAILABLE);
	}

	@Override
	public long getEventTxCount() throws nSessionNotConnectedException
	{
		throw new nSessionNotConnectedException(NOT_AVAILABLE);
	}

	@Override
	public long getEventRxCount() throws nSessionNotConnectedException
	{
		throw new nSessionNotConnectedException(NOT_AVAILABLE);
	}

	@Override
	public int getCurrentResponseTime() throws nSessionNotConnectedException
	{
		// The response time is refused like the counters, even though it is an int rather than a
		// long.
		throw new nSessionNotConnectedException(NOT_AVAILABLE);
	}

	@Override
	public void addInternalConnectionQueueConnectionListener(nConnectionQueueListener listener) throws nIllegalArgumentException
	{
		// Refused even for a null listener. No listener is ever kept, so removing any listener
		// fails the same way.
		throw new nIllegalArgumentException("Connection queue listeners are not supported on a horizontal scalability session");
	}

	@Override
	public void removeInternalConnectionQueueListener(nConnectionQueueListener listener) throws nIllegalArgumentException
	{
		throw new nIllegalArgumentException("Connection queue listeners are not supported on a horizontal scalability session");
	}
}
