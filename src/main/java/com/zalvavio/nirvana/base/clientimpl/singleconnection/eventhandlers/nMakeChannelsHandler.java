/*
 * Handles only replies to a batched create, passing each result that is a create event to
 * nMakeChannelHandler's shared putStore.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nMakeChannel;
import com.zalvavio.nirvana.base.events.nMakeChannels;

/**
 * Adds to the session every store of a batched create that the realm created.
 */
class nMakeChannelsHandler extends ClientEventHandler
{
	private final nStoreManagerImpl myStoreManager;

	nMakeChannelsHandler(ClientEventDispatcher clientEventDispatcher, nStoreManagerImpl storeManager)
	{
		super(37, clientEventDispatcher);
		myStoreManager = storeManager;
	}

	@Override
	void handleClientResponseEvent(nEvent originalRequest, nEvent response)
	{
		fExternalable[] results = ((nMakeChannels) response).getResults();
		if (results == null)
		{
			// A reply with no results adds nothing.
			return;
		}
		for (fExternalable result : results)
		{
			if (result instanceof nMakeChannel)
			{
				// No request is passed, so the mode check against the request is skipped and each
				// store is added with the mode the realm returned. An entry with null attributes,
				// or one whose creation fails, adds nothing while the other entries still go in.
				nMakeChannelHandler.putStore(myStoreManager, null, (nMakeChannel) result);
			}
		}
	}
}
