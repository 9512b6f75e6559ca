package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;

/**
 * Queue reader helper.
 * Any internal methods that are to be exposed to the connection manager are 
 * accessed via this helper class.
 */
class nQueueReaderManagerHelper implements com.zalvavio.nirvana.base.clientimpl.nQueueReaderManagerHelper
{
	@Override
	public void handleStatus(nQueueReader reader, nQueueTransactionStatus status) 
	{
		// Passes on to package-private reader methods that the connection manager cannot reach
		// directly.
		reader.handleStatus(status);
	}

	@Override
	public void reconnected(nQueueReader reader) 
	{
		reader.reconnected();
	}
}
