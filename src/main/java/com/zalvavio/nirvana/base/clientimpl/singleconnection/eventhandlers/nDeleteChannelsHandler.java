/*
 * Handles only replies to a batched delete. It walks the result array, which has one entry per
 * request in request order, and removes each store whose entry is a delete event.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nDeleteChannel;
import com.zalvavio.nirvana.base.events.nDeleteChannels;
import com.zalvavio.nirvana.base.events.nEvent;

/**
 * Drops from the session every store of a batched delete that the realm deleted.
 */
class nDeleteChannelsHandler extends ClientEventHandler
{
	private final nStoreManagerImpl myStoreManager;

	nDeleteChannelsHandler(ClientEventDispatcher clientEventDispatcher, nStoreManagerImpl storeManager)
	{
		super(38, clientEventDispatcher);
		myStoreManager = storeManager;
	}

	@Override
	void handleClientResponseEvent(nEvent originalRequest, nEvent response)
	{
		fExternalable[] results = ((nDeleteChannels) response).getResults();
		// A reply with no result array removes nothing.
		if (results == null)
		{
			return;
		}
		for (fExternalable result : results)
		{
			// Failed entries are null or exception events and are skipped, so one failure does not
			// stop the rest. For results [delete A, exception, delete C], stores A and C are
			// removed.
			if (result instanceof nDeleteChannel)
			{
				myStoreManager.remove(((nDeleteChannel) result).getChannelAttributes());
			}
		}
	}
}
