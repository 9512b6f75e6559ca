package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.nQueueReaderManager;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;

/**
 * Passes the realm's transaction status of a queue (commit or rollback of read events) to the
 * transactional readers of that queue.
 */
class nQueueTransactionStatusHandler extends ClientEventHandler
{
	private final nQueueReaderManager myQueueReaderManager;

	nQueueTransactionStatusHandler(ClientEventDispatcher clientEventDispatcher, nQueueReaderManager queueReaderManager)
	{
		super(90, clientEventDispatcher);
		myQueueReaderManager = queueReaderManager;
	}

	@Override
	protected void handleServerOriginatingEvent(nEvent evt)
	{
		// A status the realm sends on its own and a reply are handled the same way by the queue
		// reader manager.
		myQueueReaderManager.handleStatusReply((nQueueTransactionStatus) evt);
	}

	@Override
	void handleClientResponseEvent(nEvent originalRequest, nEvent response)
	{
		myQueueReaderManager.handleStatusReply((nQueueTransactionStatus) response);
	}
}
