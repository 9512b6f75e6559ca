/*
 * Builds client channels and queues for the base client implementation, and reads a store's base
 * channel, attributes and queue flag for it, since those members are not public; each method only
 * forwards to a constructor or to the store.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.nQueueReaderManager;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nThreadManager;

/**
 * Store helper.
 * Any internal store methods that are to be exposed to the connection manager are
 * accessed via this helper class.
 */
class nStoreManagerHelper implements com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper
{
	@Override
	public nChannel createChannel(nChannelAttributes attributes, nSession session, nThreadManager threadManager,
			ClientConnectionManager connectionManager, boolean isMultiplexed) throws nIllegalArgumentException
	{
		return new nChannel(attributes, session, threadManager, connectionManager, isMultiplexed);
	}

	@Override
	public nQueue createQueue(nChannelAttributes attributes, nSession session, nThreadManager threadManager,
			nQueueReaderManager queueReaderManager, ClientConnectionManager connectionManager) throws nIllegalArgumentException
	{
		// Unlike a channel, a queue also takes the queue reader manager and has no multiplexed
		// flag.
		return new nQueue(attributes, session, threadManager, queueReaderManager, connectionManager);
	}

	@Override
	public nChannelImpl getBaseChannel(nAbstractChannel store)
	{
		// A null store gives null here rather than an exception.
		return store == null ? null : store.getBaseChannel();
	}

	@Override
	public nChannelAttributes getAttributes(nAbstractChannel store)
	{
		// The store must not be null; unlike getBaseChannel, this method has no null check.
		return store.getBaseAttributes();
	}

	@Override
	public boolean isQueue(nAbstractChannel store)
	{
		return store.isQueue();
	}
}
