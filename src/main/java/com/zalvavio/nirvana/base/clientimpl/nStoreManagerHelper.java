package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nThreadManager;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nSession;

/**
 * Gives the store managers access to the client store classes' package-private parts: their
 * construction, their base channel and their attributes.
 */
public interface nStoreManagerHelper
{
	/** Creates the client channel object for the given attributes. */
	nChannel createChannel(nChannelAttributes attributes, nSession session, nThreadManager threadManager,
			ClientConnectionManager connectionManager, boolean isMultiplexed) throws nIllegalArgumentException;

	/** Creates the client queue object for the given attributes. */
	nQueue createQueue(nChannelAttributes attributes, nSession session, nThreadManager threadManager,
			nQueueReaderManager queueReaderManager, ClientConnectionManager connectionManager) throws nIllegalArgumentException;

	/** @return the base channel behind a client store */
	nChannelImpl getBaseChannel(nAbstractChannel store);

	/** @return the base attributes of a client store */
	nChannelAttributes getAttributes(nAbstractChannel store);

	/** @return true if the client store is a queue */
	boolean isQueue(nAbstractChannel store);
}
